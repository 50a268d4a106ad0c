package com.dalmeto.eRezeptServices;

/**
 * Umgebungen der TI, an denen sich der Dienst beim IDP authentifiziert.
 */
public class ERezeptConstants {

	/**
	 * REFERENZ ist die Referenzumgebung (RU), die der eingebaute Lauf über TITUS nutzt;
	 * PRODUKTION die Produktivumgebung.
	 */
	public enum EREZEPT_BACKEND {
		REFERENZ, PRODUKTION
	}

	public static EREZEPT_BACKEND defaultBackend = EREZEPT_BACKEND.REFERENZ;

	private static final Backend REFERENZ = new Backend(
			"https://idp-ref.zentral.idp.splitdns.ti-dienste.de/.well-known/openid-configuration",
			"http://test-ps.gematik.de/erezept", "gematikTestPs", "eRezeptServices/1.0.0 gematikTestPs");
	private static final Backend PRODUKTION = new Backend(
			"https://idp.zentral.idp.splitdns.ti-dienste.de/.well-known/openid-configuration",
			"http://test-ps.gematik.de/erezept", "gematikTestPs", "eRezeptServices/1.0.0 gematikTestPs");

	public static Backend backend(EREZEPT_BACKEND backend) {
		return backend == EREZEPT_BACKEND.PRODUKTION ? PRODUKTION : REFERENZ;
	}

	/**
	 * Adressen und Kennung des Clients für eine Umgebung.
	 */
	public static class Backend {

		private final String discoveryDocumentURL;
		private final String redirectURI;
		private final String clientId;
		private final String userAgent;

		private Backend(String discoveryDocumentURL, String redirectURI, String clientId, String userAgent) {
			this.discoveryDocumentURL = discoveryDocumentURL;
			this.redirectURI = redirectURI;
			this.clientId = clientId;
			this.userAgent = userAgent;
		}

		/**
		 * Die Systemeigenschaft erezept.idp ersetzt, wenn gesetzt, die Adresse der Umgebung.
		 */
		public String getDiscoveryDocumentURL() {
			return System.getProperty("erezept.idp", discoveryDocumentURL);
		}

		public String getRedirectURI() {
			return redirectURI;
		}

		public String getClientId() {
			return clientId;
		}

		public String getUserAgent() {
			return userAgent;
		}
	}
}
