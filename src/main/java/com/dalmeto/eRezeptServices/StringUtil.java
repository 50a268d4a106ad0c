package com.dalmeto.eRezeptServices;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

	public static String fillWithArgs(String string, Object... arguments) {
		if ((string == null) || string.isEmpty()) {
			return "";
		} else {
			StringBuilder result = new StringBuilder(string);
			int lastReplaceEnd = 0;
			for (Object arg : arguments) {
				String stringArg = arg != null ? arg.toString() : "";
				int startIndex = result.indexOf("{}", lastReplaceEnd);
				if (startIndex >= 0) {
					result.replace(startIndex, startIndex + 2, stringArg);
					lastReplaceEnd = startIndex + stringArg.length();
				} else {
					// no argument placeholders left
					break;
				}
			}
			return result.toString();
		}
	}

    /**
     * Encodes a string to be compatible with RTF.
     *
     * @param string the original text
     * @return the RTF formatted text
     */
    public static String encodeToRTF(String string) {
        if (string == null) {
            return null;
        }
        // replace nul chars
        string = string.replace("\0", "");
        StringBuilder result = new StringBuilder(string.length() + 10);
        for (int i = 0; i < string.length(); i++) {
            // one UTF-16 unit at a time, as RTF writes a character outside the BMP as its two surrogates
            int codePoint = string.charAt(i);
            if (codePoint > 127) {
                // RTF takes each unit as a signed 16-bit value
                result.append("\\u").append((short) codePoint).append('?');
            } else {
                if ("\n\r\\{}".indexOf(codePoint) < 0) {
                    result.appendCodePoint(codePoint);
                } else {
                    result.append('\\').appendCodePoint(codePoint);
                }
            }
        }
        return result.toString();
    }

	/**
	 * Berechnet die Levenshtein-Ähnlichkeit der beiden Strings
	 *
	 * @param string1
	 * @param string2
	 * @return Zahl im Intervall [0;1]. 1 => string1 und string2 sind identisch; 0 => die beiden Strings sind mindestens so verschieden, wie der längere Werte
	 */
	public static double similarity(String string1, String string2) {
		string1 = org.apache.commons.lang3.StringUtils.stripToEmpty(string1);
		string2 = org.apache.commons.lang3.StringUtils.stripToEmpty(string2);
		string1 = string1.toUpperCase(Locale.GERMAN);
		string2 = string2.toUpperCase(Locale.GERMAN);

		String longer = string1, shorter = string2;
		if (string1.length() < string2.length()) { // longer should always have
			// greater length
			longer = string2;
			shorter = string1;
		}
		int longerLength = longer.length();
		if (longerLength == 0) {
			return 1.0;
		}
		return (longerLength - StringUtils.getLevenshteinDistance(longer, shorter)) / (double) longerLength;
	}

	public static boolean isNullOrEmpty(String string) {
		return string == null || string.isEmpty();
	}

	public static String nullToEmpty(String string) {
		if (string == null) {
			return "";
		} else {
			return string;
		}
	}

	public static boolean equal(String string1, String string2) {
		if (string1 == null && string2 == null) {
			return true;
		} else if (string1 == null || string2 == null) {
			return false;
		} else {
			return string1.equals(string2);
		}
	}

	/**
	 * Gibt true zurück, wenn die zweite Version neuer sein soll, als die Erste.
	 *
	 * @param clientVersion das aktuelle Versionsformat (nur ganze Zahlen, durch Punkte getrennt, z.B.: 2.1.2)
	 * @param serverVersion die zu vergleichende Version
	 *
	 * @return true wenn die server-Version neuer sein soll als die client-version.
	 */
	public static boolean isLaterVersion(String clientVersion, String serverVersion) {
		if ((serverVersion == null) || serverVersion.isEmpty()) {
			return false;
		} else if ((clientVersion == null) || clientVersion.isEmpty()) {
			return true;
		} else {
			String[] clientVersionSplit = clientVersion.split("\\.");
			String[] serverVersionSplit = serverVersion.split("\\.");
			int length = Math.max(clientVersionSplit.length, serverVersionSplit.length);
			for (int i = 0; i < length; i++) {
				int firstVersion = i < clientVersionSplit.length ? Integer.parseInt(clientVersionSplit[i]) : 0;
				int secondVersion = i < serverVersionSplit.length ? Integer.parseInt(serverVersionSplit[i]) : 0;
				if (firstVersion < secondVersion) {
					return true;
				} else if (firstVersion > secondVersion) {
					return false;
				}
			}
			// equal => not later
			return false;
		}
	}

	/**
	 * Schneidet ein String ab, wenn dieser die im 2. Argument angegebene länge überschreitet.
	 */
	public static String cutString(String string, int length) {
		if ((string != null) && (string.length() > length)) {
			return string.substring(0, length);
		} else {
			return string;
		}
	}

}
