/*
 * Runs VAUMessageGenerator.main with System.out captured and checks that its last two lines are
 * the same 64-digit lowercase hex value, that is, two computations of the shared secret agree.
 */
package com.dalmeto.eRezeptServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.junit.jupiter.api.Test;

class VAUMessageGeneratorTest {

	@Test
	void mainBerechnetZweimalDasselbeSharedSecret() throws Exception {
		// as in a JVM of its own, where main must register BouncyCastle itself
		Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
		PrintStream vorher = System.out;
		ByteArrayOutputStream ausgabe = new ByteArrayOutputStream();
		System.setOut(new PrintStream(ausgabe, true));
		try {
			VAUMessageGenerator.main(new String[0]);
		} finally {
			// Restored in finally, so a throwing main doesn't leave later tests writing into this
			// buffer.
			System.setOut(vorher);
		}
		// \R splits on any line break, so the check works with every platform line separator.
		String[] zeilen = ausgabe.toString().split("\\R");
		String erstes = zeilen[zeilen.length - 2];
		assertTrue(erstes.matches("[0-9a-f]{64}"), erstes);
		assertEquals(erstes, zeilen[zeilen.length - 1]);
	}
}
