/*
 * Fixes the behaviour of the StringUtil helpers by input/output pairs, including null, empty and
 * edge inputs.
 */
package com.dalmeto.eRezeptServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringUtilTest {

	@Test
	void fillWithArgsSetztDieArgumenteDerReiheNachEin() {
		// Placeholders are filled in order, and a null argument leaves nothing. A "{}" that comes
		// in as an argument is not filled again. Surplus arguments are dropped, and a null
		// template gives "".
		assertEquals("a 1 b ", StringUtil.fillWithArgs("a {} b {}", 1, null));
		assertEquals("{} x", StringUtil.fillWithArgs("{} {}", "{}", "x"));
		assertEquals("nur 1", StringUtil.fillWithArgs("nur {}", 1, 2));
		assertEquals("", StringUtil.fillWithArgs(null, 1));
	}

	@Test
	void encodeToRTFMaskiertUmlauteUndZeilenumbrueche() {
		assertEquals("M\\u252?ller\\\n", StringUtil.encodeToRTF("Mü\0ller\n"));
		assertEquals("C:\\\\Praxis \\{1\\}", StringUtil.encodeToRTF("C:\\Praxis {1}"));
		assertNull(StringUtil.encodeToRTF(null));
	}

	@Test
	void similarityVergleichtOhneGrossKleinschreibungUndRaender() {
		// Leading and trailing blanks and letter case don't count. One differing character in four
		// gives 0.75, and null gives 0.
		assertEquals(1.0, StringUtil.similarity(" Meier", "MEIER "));
		assertEquals(0.75, StringUtil.similarity("abcd", "abce"));
		assertEquals(0.0, StringUtil.similarity("abc", null));
	}

	@Test
	void isLaterVersionVergleichtJedeStelleAlsZahl() {
		// Parts compare as numbers, so 10 beats 9. An extra part makes the second version later,
		// but "2.1" is not later than "2.1.0". A null first version always loses, and an empty
		// second one never wins.
		assertTrue(StringUtil.isLaterVersion("2.9", "2.10"));
		assertTrue(StringUtil.isLaterVersion("2.1", "2.1.1"));
		assertFalse(StringUtil.isLaterVersion("2.1.0", "2.1"));
		assertFalse(StringUtil.isLaterVersion("3", "2.9.9"));
		assertTrue(StringUtil.isLaterVersion(null, "1"));
		assertFalse(StringUtil.isLaterVersion("1", ""));
	}

	@Test
	void cutStringKuerztNurZuLangeTexte() {
		assertEquals("abc", StringUtil.cutString("abcdef", 3));
		assertEquals("ab", StringUtil.cutString("ab", 3));
		assertNull(StringUtil.cutString(null, 3));
	}
}
