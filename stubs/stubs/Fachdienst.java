/*
 * Stand-in for the E-Rezept-Fachdienst, which can't be had here: a small working replacement for
 * tests and tries on this machine. It serves its VAU certificate (brainpoolP256r1), opens the
 * VAU-encrypted requests, checks the IDP's access token, keeps the tasks in memory and runs
 * Task/$create, Task/<id>/$activate and Task/<id>/$abort with their checks (access code, status,
 * signed bundle and its PrescriptionID), then encrypts the inner response with the client's key.
 */
package stubs;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.hl7.fhir.r4.model.Attachment;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Task;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.parser.IParser;

public class Fachdienst implements HttpHandler {

	static final String PRESCRIPTION_ID = "https://gematik.de/fhir/NamingSystem/PrescriptionID";
	static final String ACCESS_CODE = "https://gematik.de/fhir/NamingSystem/AccessCode";
	private static final Pattern TASK_OPERATION = Pattern.compile(".*/Task/([^/]+)/\\$(activate|abort)");

	private final KeyPair vau = StandIns.schluesselpaar("EC", new ECGenParameterSpec("brainpoolP256r1"));
	private final byte[] vauZertifikat = StandIns.zertifikat("E-Rezept-Fachdienst Stand-in VAU", vau.getPublic(), null, vau.getPrivate(), "SHA256withECDSA", false).getEncoded();
	private final JwtConsumer tokenPruefung;
	private final IParser xml = FhirContext.forR4().newXmlParser().setPrettyPrint(true);
	private final Map<String, Task> tasks = new ConcurrentHashMap<>();

	Fachdienst(PublicKey idpSignatur) throws Exception {
		tokenPruefung = new JwtConsumerBuilder().setVerificationKey(idpSignatur).setRequireExpirationTime()
				.setSkipDefaultAudienceValidation().build();
	}

	/** The status of a task, or null when there is none. */
	public Task.TaskStatus status(String taskId) {
		Task t = tasks.get(taskId);
		return t == null ? null : t.getStatus();
	}

	@Override
	public void handle(HttpExchange ex) {
		try {
			String pfad = ex.getRequestURI().getPath();
			if (pfad.equals("/erp/VAUCertificate") && "GET".equals(ex.getRequestMethod())) {
				StandIns.antworten(ex, 200, "application/pkix-cert", vauZertifikat);
			} else if (pfad.startsWith("/erp/VAU/") && "POST".equals(ex.getRequestMethod())) {
				vau(ex, ex.getRequestBody().readAllBytes());
			} else {
				StandIns.antworten(ex, 404, "text/plain", "unbekannt: " + pfad);
			}
		} catch (Exception e) {
			try {
				StandIns.antworten(ex, 400, "text/plain", "VAU-Anfrage ungueltig: " + e);
			} catch (Exception ignored) {
				ex.close();
			}
		}
	}

	/** version 1 | X | Y | IV | AES-128-GCM(HKDF(ECDH)) of "1 token requestId responseKey innerRequest" */
	private void vau(HttpExchange ex, byte[] nachricht) throws Exception {
		if (nachricht.length < 1 + 64 + 12 + 16 || nachricht[0] != 1) {
			throw new IllegalArgumentException("Version oder Laenge");
		}
		ECPublicKey eigener = (ECPublicKey) vau.getPublic();
		PublicKey client = KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME).generatePublic(new ECPublicKeySpec(
				new ECPoint(new BigInteger(1, Arrays.copyOfRange(nachricht, 1, 33)), new BigInteger(1, Arrays.copyOfRange(nachricht, 33, 65))),
				eigener.getParams()));
		KeyAgreement ka = KeyAgreement.getInstance("ECDH", BouncyCastleProvider.PROVIDER_NAME);
		ka.init(vau.getPrivate());
		ka.doPhase(client, true);
		byte[] schluessel = new byte[16];
		HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
		hkdf.init(new HKDFParameters(ka.generateSecret(), new byte[0], "ecies-vau-transport".getBytes(StandardCharsets.UTF_8)));
		hkdf.generateBytes(schluessel, 0, 16);
		String klartext = new String(aes(Cipher.DECRYPT_MODE, schluessel, Arrays.copyOfRange(nachricht, 65, 77),
				Arrays.copyOfRange(nachricht, 77, nachricht.length)), StandardCharsets.UTF_8);

		String[] teile = klartext.split(" ", 5);
		if (teile.length < 5 || !teile[0].equals("1")) {
			throw new IllegalArgumentException("Klartext");
		}
		byte[] antwortSchluessel = HexFormat.of().parseHex(teile[3]);
		String antwort;
		try {
			tokenPruefung.process(teile[1]);
			antwort = innen(teile[4]);
		} catch (org.jose4j.jwt.consumer.InvalidJwtException e) {
			antwort = http(401, "Unauthorized", "text/plain", "Access token ungueltig");
		}
		byte[] iv = new byte[12];
		StandIns.ZUFALL.nextBytes(iv);
		byte[] verschluesselt = aes(Cipher.ENCRYPT_MODE, antwortSchluessel, iv, antwort.getBytes(StandardCharsets.UTF_8));
		byte[] body = new byte[12 + verschluesselt.length];
		System.arraycopy(iv, 0, body, 0, 12);
		System.arraycopy(verschluesselt, 0, body, 12, verschluesselt.length);
		StandIns.antworten(ex, 200, "application/octet-stream", body);
	}

	/** Runs the inner HTTP request and gives the inner HTTP response. */
	private String innen(String anfrage) {
		String[] kopfUndBody = anfrage.split("\r?\n\r?\n", 2);
		String[] zeilen = kopfUndBody[0].split("\r?\n");
		String[] startzeile = zeilen[0].split(" ");
		Map<String, String> kopf = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 1; i < zeilen.length; i++) {
			String[] h = zeilen[i].split(":", 2);
			if (h.length == 2) {
				kopf.put(h[0].trim(), h[1].trim());
			}
		}
		String body = kopfUndBody.length > 1 ? kopfUndBody[1] : "";
		// Every method other than POST gets 405 here, whereas the real Fachdienst also answers GET
		// requests, such as reading tasks.
		if (!"POST".equals(startzeile[0])) {
			return http(405, "Method Not Allowed", "text/plain", startzeile[0]);
		}
		if (startzeile[1].endsWith("/Task/$create")) {
			return erstellen(body);
		}
		Matcher m = TASK_OPERATION.matcher(startzeile[1]);
		if (!m.matches()) {
			return http(404, "Not Found", "text/plain", startzeile[1]);
		}
		Task task = tasks.get(m.group(1));
		if (task == null) {
			return http(404, "Not Found", "text/plain", "Task " + m.group(1) + " unbekannt");
		}
		synchronized (task) {
			if (!accessCode(task).equals(kopf.get("X-AccessCode"))) {
				return http(403, "Forbidden", "text/plain", "AccessCode falsch");
			}
			return m.group(2).equals("activate") ? aktivieren(task, body) : abbrechen(task);
		}
	}

	private String erstellen(String body) {
		String flowtype = "160";
		for (Parameters.ParametersParameterComponent p : xml.parseResource(Parameters.class, body).getParameter()) {
			if (p.getName().equals("workflowType") && p.getValue() instanceof Coding) {
				flowtype = ((Coding) p.getValue()).getCode();
			}
		}
		String id = prescriptionId(flowtype);
		byte[] code = new byte[32];
		StandIns.ZUFALL.nextBytes(code);
		Task task = new Task();
		task.setId(id);
		task.setStatus(Task.TaskStatus.DRAFT);
		task.setIntent(Task.TaskIntent.ORDER);
		task.setAuthoredOn(new Date());
		task.addExtension("https://gematik.de/fhir/StructureDefinition/PrescriptionType", new Coding("https://gematik.de/fhir/CodeSystem/Flowtype", flowtype, null));
		task.addIdentifier().setSystem(PRESCRIPTION_ID).setValue(id);
		task.addIdentifier().setSystem(ACCESS_CODE).setValue(HexFormat.of().formatHex(code));
		tasks.put(id, task);
		return http(201, "Created", "application/fhir+xml;charset=utf-8", xml.encodeResourceToString(task));
	}

	private String aktivieren(Task task, String body) {
		if (task.getStatus() != Task.TaskStatus.DRAFT) {
			return http(403, "Forbidden", "text/plain", "Task ist nicht im Status draft");
		}
		String fehler = null;
		try {
			byte[] cms = null;
			for (Parameters.ParametersParameterComponent p : xml.parseResource(Parameters.class, body).getParameter()) {
				if (p.getName().equals("ePrescription") && p.getValue() instanceof Attachment) {
					cms = ((Attachment) p.getValue()).getData();
				}
			}
			CMSSignedData signiert = new CMSSignedData(cms);
			// Any signer certificate is accepted here, while the real Fachdienst also checks the
			// signer's certificate, not just that the signature matches it.
			if (!StandIns.signaturenGueltig(signiert, zert -> true)) {
				fehler = "Signatur ungueltig";
			}
			Bundle bundle = xml.parseResource(Bundle.class, new String((byte[]) signiert.getSignedContent().getContent(), StandardCharsets.UTF_8));
			if (fehler == null && !(PRESCRIPTION_ID.equals(bundle.getIdentifier().getSystem()) && task.getIdElement().getIdPart().equals(bundle.getIdentifier().getValue()))) {
				fehler = "PrescriptionID des Bundles passt nicht zum Task";
			}
		} catch (Exception e) {
			fehler = "kein signiertes Bundle: " + e.getMessage();
		}
		if (fehler != null) {
			return http(400, "Bad Request", "text/plain", fehler);
		}
		task.setStatus(Task.TaskStatus.READY);
		task.setLastModified(new Date());
		return http(200, "OK", "application/fhir+xml;charset=utf-8", xml.encodeResourceToString(task));
	}

	private String abbrechen(Task task) {
		if (task.getStatus() == Task.TaskStatus.CANCELLED || task.getStatus() == Task.TaskStatus.COMPLETED) {
			return http(403, "Forbidden", "text/plain", "Task ist bereits " + task.getStatus().toCode());
		}
		task.setStatus(Task.TaskStatus.CANCELLED);
		task.setLastModified(new Date());
		return http(204, "No Content", null, "");
	}

	private static String accessCode(Task task) {
		return task.getIdentifier().stream().filter(i -> ACCESS_CODE.equals(i.getSystem())).findFirst().get().getValue();
	}

	/** flow type, twelve digits and the ISO 7064 Mod 97-10 check digits, as 160.123.456.789.012.58 */
	private static String prescriptionId(String flowtype) {
		String ziffern = flowtype + String.format("%012d", Math.floorMod(StandIns.ZUFALL.nextLong(), 1_000_000_000_000L));
		int pruef = 98 - new BigInteger(ziffern).multiply(BigInteger.valueOf(100)).mod(BigInteger.valueOf(97)).intValue();
		String z = ziffern + String.format("%02d", pruef);
		return z.substring(0, 3) + "." + z.substring(3, 6) + "." + z.substring(6, 9) + "." + z.substring(9, 12) + "." + z.substring(12, 15) + "." + z.substring(15);
	}

	/** An HTTP response as text: status line, headers, a blank line and the body. */
	private static String http(int status, String grund, String contentType, String body) {
		return "HTTP/1.1 " + status + " " + grund + "\r\n" + (contentType == null ? "" : "Content-Type: " + contentType + "\r\n")
				+ "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
	}

	private static byte[] aes(int modus, byte[] schluessel, byte[] iv, byte[] daten) throws Exception {
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(modus, new SecretKeySpec(schluessel, "AES"), new GCMParameterSpec(128, iv));
		return c.doFinal(daten);
	}
}
