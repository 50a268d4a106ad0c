/*
 * Drives ERezeptTIConnectorMessenger's Konnektor calls against local servers that StandIns starts
 * once for the whole class. Each answer is checked as the messenger returns it and, where the
 * returned string alone can't show the effect, also in the server's own state. Every test shares
 * one messenger and one server, so a comfort-signature flag set by one test is still set when the
 * next one runs. Tests that depend on that flag therefore set it themselves.
 */
package com.dalmeto.eRezeptServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StandIns;

/**
 * The Konnektor calls that a caller makes on ERezeptTIConnectorMessenger, against the Konnektor
 * stand-in, which also takes the place of TITUS through erezept.titus.
 */
class KonnektorCallsTest {

	private static StandIns standIns;
	private static ERezeptTIConnectorMessenger konnektor;

	@BeforeAll
	static void starten() throws Exception {
		standIns = StandIns.starten(0, 0);
		// Set before the messenger is built, so any read of erezept.titus during construction
		// already sees this server's base address.
		System.setProperty("erezept.titus", standIns.basis());
		konnektor = new ERezeptTIConnectorMessenger(true, 0, null, null, null, "127.0.0.1", String.valueOf(standIns.httpPort()),
				"CLIENTSYSTEM", "MANDANT", "WORKPLACE");
	}

	@AfterAll
	static void stoppen() {
		standIns.stoppen();
	}

	@Test
	void einZweiterKonnektorLenktDenErstenNichtUm() throws Exception {
		StandIns zweite = StandIns.starten(0, 0);
		new ERezeptTIConnectorMessenger(true, 0, null, null, null, "127.0.0.1", String.valueOf(zweite.httpPort()), "CLIENTSYSTEM", "MANDANT", "WORKPLACE");
		zweite.stoppen();
		// The second messenger points at a server with its own freshly made certificates, so only
		// an answer from the first server matches this base64 DER.
		assertEquals(Base64.getEncoder().encodeToString(standIns.konnektor.smcbZertifikat.getEncoded()), konnektor.readCardCertificate());
	}

	@Test
	void readKomfortSignaturStatusGibtDasResult() {
		assertEquals("OK", konnektor.readKomfortSignaturStatus());
	}

	@Test
	void activateKomfortSignaturSchaltetSieEin() {
		assertEquals("OK", konnektor.activateKomfortSignatur());
		// The returned "OK" is the same whether the flag is on or off, so the server-side flag is
		// checked directly.
		assertTrue(standIns.konnektor.komfortsignaturAktiv());
		assertEquals("OK", konnektor.readKomfortSignaturStatus());
	}

	@Test
	void deactivateKomfortSignaturSchaltetSieAus() {
		// Switches the flag on first, so the deactivation has something to change, whatever
		// earlier tests left behind.
		konnektor.activateKomfortSignatur();
		assertEquals("OK", konnektor.deactivateKomfortSignatur());
		assertFalse(standIns.konnektor.komfortsignaturAktiv());
	}

	@Test
	void verifyDocumentErkenntEinGeaendertesByte() {
		String bundle = "<Bundle xmlns=\"http://hl7.org/fhir\"><type value=\"document\"/></Bundle>";
		String signiert = konnektor.signBundle(bundle);
		assertTrue(konnektor.verifyDocument(signiert));

		byte[] cms = Base64.getDecoder().decode(signiert);
		// ISO-8859-1 maps each byte to exactly one char, so the string index equals the byte
		// index. Flipping the low bit turns the "d" (0x64) into "e" (0x65) inside the signed
		// content. If the content were not embedded, indexOf would give -1 and the write on the
		// next line would throw.
		int stelle = new String(cms, StandardCharsets.ISO_8859_1).indexOf("document");
		cms[stelle] ^= 1;
		assertFalse(konnektor.verifyDocument(Base64.getEncoder().encodeToString(cms)));
	}

	@Test
	void verifyCertificateErkenntEinGeaendertesByte() {
		String zertifikat = konnektor.readCardCertificate();
		assertTrue(konnektor.verifyCertificate(zertifikat));

		byte[] der = Base64.getDecoder().decode(zertifikat);
		// A DER certificate ends with its signature value, so flipping the low bit of the last
		// byte breaks the issuer's signature, and verification must fail.
		der[der.length - 1] ^= 1;
		assertFalse(konnektor.verifyCertificate(Base64.getEncoder().encodeToString(der)));
	}
}
