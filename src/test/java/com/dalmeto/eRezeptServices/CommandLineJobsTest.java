package com.dalmeto.eRezeptServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.cms.CMSSignedData;
import org.hl7.fhir.r4.model.Task;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StandIns;

/**
 * Runs the command-line jobs as a user does: the program in its own JVM with the JSON argument,
 * against the stand-ins on a free loopback port.
 */
class CommandLineJobsTest {

	private static StandIns standIns;
	private static String verbindung;

	@BeforeAll
	static void starten() throws Exception {
		// The ports actually used are read back afterwards through httpPort() and tlsPort().
		standIns = StandIns.starten(0, 0);
		verbindung = "\"useConnector\":true,\"tlsModus\":0,\"ip\":\"127.0.0.1\",\"port\":" + standIns.httpPort();
	}

	@AfterAll
	static void stoppen() {
		standIns.stoppen();
	}

	private static List<String> programm(String... args) throws Exception {
		// a platform whose default charset is not UTF-8
		List<String> befehl = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=ISO-8859-1", "-cp", System.getProperty("java.class.path")));
		befehl.addAll(Arrays.asList(standIns.einstellungen()));
		befehl.add(ERezeptServicesInterface.class.getName());
		befehl.addAll(Arrays.asList(args));
		// stderr is merged into stdout, so stack traces also show up in the assertion messages.
		Process p = new ProcessBuilder(befehl).redirectErrorStream(true).start();
		// Reads until the child closes its output, then waits for it to exit.
		String ausgabe = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A child that has not exited within 60 seconds fails the test.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// \R splits on any line break, so both LF and CRLF output give the same lines.
		return Arrays.asList(ausgabe.split("\\R"));
	}

	/** The JSON that the program prints before END. */
	private static JSONObject aufruf(String json) throws Exception {
		List<String> zeilen = programm(json);
		// The last END is used. Requiring ende > 0 guarantees a line before it, and on failure the
		// whole output is shown.
		int ende = zeilen.lastIndexOf("END");
		assertTrue(ende > 0, String.join("\n", zeilen));
		return (JSONObject) new JSONParser().parse(zeilen.get(ende - 1));
	}

	/**
	 * weitere must start with a comma or be empty; for example, aktion("getTask", "") sends
	 * {"action":"getTask",<verbindung>,"accessToken":""}.
	 */
	private static JSONObject aktion(String action, String weitere) throws Exception {
		return aufruf("{\"action\":\"" + action + "\"," + verbindung + ",\"accessToken\":\"\"" + weitere + "}");
	}

	/**
	 * A valid token has the "Bearer " prefix, exactly three dot-separated parts, and a base64url
	 * payload whose exp (in seconds) lies after the current time.
	 */
	private static void assertGueltigerToken(Object token) throws Exception {
		assertTrue(((String) token).startsWith("Bearer "), String.valueOf(token));
		// 7 is the length of "Bearer ".
		String[] teile = ((String) token).substring(7).split("\\.");
		assertEquals(3, teile.length);
		JSONObject payload = (JSONObject) new JSONParser().parse(new String(Base64.getUrlDecoder().decode(teile[1]), StandardCharsets.UTF_8));
		assertTrue((Long) payload.get("exp") > System.currentTimeMillis() / 1000);
	}

	private static String signiertesBundle(String prescriptionId) throws Exception {
		// The \\\" in the Java source yields \" in the text, so the quotes stay escaped inside the
		// JSON string value.
		String bundle = "<Bundle xmlns=\\\"http://hl7.org/fhir\\\"><identifier><system value=\\\"https://gematik.de/fhir/NamingSystem/PrescriptionID\\\"/><value value=\\\""
				+ prescriptionId + "\\\"/></identifier><type value=\\\"document\\\"/></Bundle>";
		return (String) aktion("signBundle", ",\"bundle\":\"" + bundle + "\"").get("signedBundle");
	}

	@Test
	void getAccessTokenAuthentifiziertMitDerSmcb() throws Exception {
		assertGueltigerToken(aktion("getAccessToken", "").get("accessToken"));
	}

	@Test
	void getAccessTokenUeberTlsMitClientzertifikat() throws Exception {
		String tls = "\"useConnector\":true,\"tlsModus\":3,\"ip\":\"127.0.0.1\",\"port\":" + standIns.tlsPort() + ",\"certificate\":\""
				+ standIns.konnektor.serverZertifikat + "\",\"clientCert\":\"" + standIns.konnektor.clientPkcs12 + "\",\"clientCertPwd\":\""
				+ standIns.konnektor.clientPasswort + "\"";
		assertGueltigerToken(aufruf("{\"action\":\"getAccessToken\"," + tls + ",\"accessToken\":\"\"}").get("accessToken"));
	}

	@Test
	void getAccessTokenOhneErreichbarenKonnektorEndetMitEnd() throws Exception {
		// Port 1 on loopback is the unreachable target. The only check is that aufruf finds a line
		// before END; its content is not asserted.
		aufruf("{\"action\":\"getAccessToken\",\"useConnector\":true,\"tlsModus\":0,\"ip\":\"127.0.0.1\",\"port\":1,\"accessToken\":\"\"}");
	}

	@Test
	void abgelaufenerTokenFuehrtZuNeuerAuthentifizierung() throws Exception {
		// A token whose exp is 60 seconds in the past; the header and signature parts are fixed
		// strings.
		String abgelaufen = "Bearer eyJhbGciOiJFUzI1NiJ9." + Base64.getUrlEncoder().withoutPadding()
				.encodeToString(("{\"exp\":" + (System.currentTimeMillis() / 1000 - 60) + "}").getBytes(StandardCharsets.UTF_8)) + ".c2ln";
		Object token = aufruf("{\"action\":\"getAccessToken\"," + verbindung + ",\"accessToken\":\"" + abgelaufen + "\"}").get("accessToken");
		assertNotEquals(abgelaufen, token);
		assertGueltigerToken(token);
	}

	@Test
	void signBundleSchliesstDasBundleImCmsEin() throws Exception {
		// The bundle contains a non-ASCII character, to check that the signed content keeps its
		// UTF-8 bytes.
		String bundle = "<Bundle xmlns=\"http://hl7.org/fhir\"><meta><source value=\"Praxis Müller\"/></meta><type value=\"document\"/></Bundle>";
		String signiert = (String) aktion("signBundle", ",\"bundle\":\"" + bundle.replace("\"", "\\\"").replace("ü", "\\u00fc") + "\"").get("signedBundle");
		CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(signiert));
		assertEquals(bundle, new String((byte[]) cms.getSignedContent().getContent(), StandardCharsets.UTF_8));
		assertEquals(1, cms.getSignerInfos().size());
	}

	@Test
	void getTaskLegtEinenTaskAn() throws Exception {
		JSONObject task = aktion("getTask", "");
		// The access code must be 64 lowercase hex characters.
		assertTrue(((String) task.get("accessCode")).matches("[0-9a-f]{64}"));
		assertEquals(task.get("taskID"), task.get("referenceID"));
		assertEquals(Task.TaskStatus.DRAFT, standIns.fachdienst.status((String) task.get("taskID")));
	}

	@Test
	void rezeptEinstellenAktiviertDenTaskNurEinmal() throws Exception {
		JSONObject task = aktion("getTask", "");
		// The signed bundle carries the task's referenceID as its PrescriptionID.
		String einstellen = ",\"taskID\":\"" + task.get("taskID") + "\",\"accessCode\":\"" + task.get("accessCode") + "\",\"signedBundle\":\""
				+ signiertesBundle((String) task.get("referenceID")) + "\"";
		assertNull(aktion("rezeptEinstellen", einstellen).get("error"));
		assertEquals(Task.TaskStatus.READY, standIns.fachdienst.status((String) task.get("taskID")));
		// The same activation sent again must fail with an error containing 403.
		assertTrue(((String) aktion("rezeptEinstellen", einstellen).get("error")).contains("403"));
	}

	@Test
	void rezeptLoeschenBrauchtTaskUndAccessCode() throws Exception {
		JSONObject task = aktion("getTask", "");
		String id = (String) task.get("taskID");
		// The order matters: the wrong code (403) and the unknown ID (404) must both leave the
		// task in DRAFT before the correct code cancels it.
		assertTrue(((String) aktion("rezeptLoeschen", ",\"taskID\":\"" + id + "\",\"accessCode\":\"0000\"").get("error")).contains("403"));
		assertEquals(Task.TaskStatus.DRAFT, standIns.fachdienst.status(id));
		assertTrue(((String) aktion("rezeptLoeschen", ",\"taskID\":\"160.000.000.000.000.00\",\"accessCode\":\"" + task.get("accessCode") + "\"")
				.get("error")).contains("404"));
		assertNull(aktion("rezeptLoeschen", ",\"taskID\":\"" + id + "\",\"accessCode\":\"" + task.get("accessCode") + "\"").get("error"));
		assertEquals(Task.TaskStatus.CANCELLED, standIns.fachdienst.status(id));
	}

	@Test
	void unbekannteAktionGibtNurDenAccessToken() throws Exception {
		// For an unknown action, the output holds only the accessToken key, whose value is the
		// given token unchanged.
		JSONObject antwort = aufruf("{\"action\":\"unbekannt\"," + verbindung + ",\"accessToken\":\"Bearer a.b.c\"}");
		assertEquals(Set.of("accessToken"), antwort.keySet());
		assertEquals("Bearer a.b.c", antwort.get("accessToken"));
	}

	@Test
	void ohneArgumentLaeuftDerEingebauteAblaufUeberTitus() throws Exception {
		// With no arguments, the second-to-last line is the task JSON and the last line is the
		// bare token, and no END is printed.
		List<String> zeilen = programm();
		JSONObject task = (JSONObject) new JSONParser().parse(zeilen.get(zeilen.size() - 2));
		assertEquals(Task.TaskStatus.DRAFT, standIns.fachdienst.status((String) task.get("taskID")));
		assertGueltigerToken(zeilen.get(zeilen.size() - 1));
		assertFalse(zeilen.contains("END"));
	}
}
