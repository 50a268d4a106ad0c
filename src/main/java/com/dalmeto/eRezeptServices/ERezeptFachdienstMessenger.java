/*
 * Talks to the prescription service by wrapping each plain FHIR request in an encrypted VAU
 * request. createErezept, eRezeptEinstellen and eRezeptloeschen each build an inner HttpPost
 * through sendeUeberVAU. That method has VAUMessageGenerator encrypt it into an outer POST, sends
 * it, decrypts the reply with the same generator instance, checks the outer and inner status
 * codes, and returns the inner body. Two of the three calls parse that body as a Task. Every
 * instance shares one FhirContext, which fhir() creates lazily, and uses it for both XML encoding
 * and XML parsing.
 */
package com.dalmeto.eRezeptServices;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.hl7.fhir.r4.model.Attachment;
import org.hl7.fhir.r4.model.Base64BinaryType;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.Parameters;
import org.hl7.fhir.r4.model.Task;

import ca.uhn.fhir.context.FhirContext;

/**
 * Client für den E-Rezept-Fachdienst: jede Anfrage geht verschlüsselt über die VAU.
 */
public class ERezeptFachdienstMessenger {

	/**
	 * Die Systemeigenschaft erezept.fachdienst ersetzt, wenn gesetzt, die Adresse der Referenzumgebung.
	 */
	public static String eRezeptDienstServerUrl = System.getProperty("erezept.fachdienst",
			"https://erp-ref.zentral.erp.splitdns.ti-dienste.de");

	/**
	 * Set only by fhir() and shared by all instances; building a FhirContext is costly, so it is
	 * created once and then reused.
	 */
	private static FhirContext fhirContext;

	/**
	 * Legt einen neuen Task (Flowtype 160) im Status draft an.
	 */
	public Task createErezept(String accessToken) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException, NoSuchProviderException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException, CertificateException, IOException {
		// The $create body holds exactly one parameter, workflowType, whose Coding carries code
		// 160 from the Flowtype system.
		Parameters parameters = new Parameters();
		parameters.addParameter().setName("workflowType")
				.setValue(new Coding("https://gematik.de/fhir/CodeSystem/Flowtype", "160", "Muster 16 (Apothekenpflichtige Arzneimittel)"));
		return parseTask(sendeUeberVAU("/Task/$create", accessToken, null, parameters));
	}

	/**
	 * Aktiviert den Task mit dem signierten Bundle (base64 CMS).
	 */
	public Task eRezeptEinstellen(String accessToken, String accessCode, String signedBundle, String taskID)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
			CertificateException, IOException {
		Parameters parameters = new Parameters();
		// The Base64BinaryType is built from the string as given, so callers pass the base64 text
		// of the CMS, not the raw bytes.
		parameters.addParameter().setName("ePrescription").setValue(new Attachment()
				.setContentType("application/pkcs7-mime").setDataElement(new Base64BinaryType(signedBundle)));
		// taskID is put into the path without escaping. The access code travels as the
		// X-AccessCode header, not in the body.
		return parseTask(sendeUeberVAU("/Task/" + taskID + "/$activate", accessToken, accessCode, parameters));
	}

	/**
	 * Bricht den Task ab.
	 */
	public void eRezeptloeschen(String accessToken, String accessCode, String taskID) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchProviderException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, CertificateException, IOException {
		// The parameters are null, so the abort request has no body. The returned entity is
		// ignored, but a non-2xx reply still throws.
		sendeUeberVAU("/Task/" + taskID + "/$abort", accessToken, accessCode, null);
	}

	/**
	 * Schickt den inneren Request über die VAU und gibt den Body der inneren Antwort zurück. Ein
	 * Status außerhalb von 2xx wird zur IOException mit Statuszeile und Body.
	 */
	private String sendeUeberVAU(String pfad, String accessToken, String accessCode, Parameters parameters)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException,
			CertificateException, IOException {
		// eRezeptDienstServerUrl is read at call time, so a later change to that public static
		// field affects the next request.
		HttpPost innerRequest = new HttpPost(eRezeptDienstServerUrl + pfad);
		// The token is sent unchanged, including its "Bearer " prefix; the substring call below
		// depends on that prefix.
		innerRequest.addHeader("Authorization", accessToken);
		innerRequest.addHeader("Accept", "application/fhir+xml");
		// The header is added only when there is a code; $create passes null.
		if (accessCode != null) {
			innerRequest.addHeader("X-AccessCode", accessCode);
		}
		// Body and Content-Type are set only when parameters exist, so an abort posts an empty
		// inner request.
		if (parameters != null) {
			innerRequest.addHeader("Content-Type", "application/fhir+xml; charset=utf-8");
			innerRequest.setEntity(new StringEntity(fhir().newXmlParser().encodeResourceToString(parameters),
					ContentType.create("application/fhir+xml", "UTF-8")));
		}

		// The reply is decrypted with this same vau instance that built the outer request.
		VAUMessageGenerator vau = new VAUMessageGenerator();
		// The token without its first 7 characters ("Bearer "). A token shorter than that throws
		// StringIndexOutOfBoundsException.
		HttpPost outerRequest = vau.createOuterRequestFromInnerRequest(innerRequest,
				accessToken.substring("Bearer ".length()), "0");

		// try-with-resources closes the response first and then the client, even when an exception
		// is thrown.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(outerRequest)) {
			byte[] body = EntityUtils.toByteArray(response.getEntity());
			// The outer reply must be exactly 200; any other code, 201 included, fails before
			// decryption, with the raw body in the message.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException("VAU: " + response.getStatusLine() + " " + new String(body));
			}
			String innerResponse = vau.decryptResponse(body);
			// The first line of the decrypted inner response is its status line, for example
			// "HTTP/1.1 201 Created".
			String statusLine = innerResponse.split("\n", 2)[0].trim();
			String entity = vau.readEntityFromDecryptedVAUResponse(innerResponse).trim();
			// The second space-separated token is taken as the code: "HTTP/1.1 201 Created" gives
			// 201. A status line without a space throws ArrayIndexOutOfBoundsException, and a
			// non-numeric token throws NumberFormatException.
			int status = Integer.parseInt(statusLine.split(" ")[1]);
			// The inner code is accepted from 200 to 299 inclusive; otherwise the status line and
			// the trimmed body become the IOException message.
			if (status < 200 || status > 299) {
				throw new IOException(statusLine + " " + entity);
			}
			return entity;
		}
	}

	/**
	 * Parses as XML, which matches the Accept header set on every inner request.
	 */
	private Task parseTask(String entity) {
		return fhir().newXmlParser().parseResource(Task.class, entity);
	}

	/**
	 * Synchronized, so two threads calling it first at the same moment cannot create two contexts.
	 */
	private static synchronized FhirContext fhir() {
		if (fhirContext == null) {
			fhirContext = FhirContext.forR4();
		}
		return fhirContext;
	}
}
