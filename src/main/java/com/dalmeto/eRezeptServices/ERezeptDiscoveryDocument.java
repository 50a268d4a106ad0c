/*
 * Fetches the identity provider's discovery document as a JWT and reads single claims from it.
 * Call readDiscoveryDocument first to store the raw token, then decodeDiscoveryDocumentJWT to
 * split and Base64url-decode the header and body. Only after that can getJSONAssignmentFromHeader
 * and getJSONAssignmentFromBody parse a JSON object and return one value by key. Network and
 * lookup errors are printed and leave fields null rather than being thrown.
 */
package com.dalmeto.eRezeptServices;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Base64;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ERezeptDiscoveryDocument {

	private final String bspDiscoveryDocument = "{\n" + "\"alg\": \"BP256R1\", \"kid\": \"puk_disc_sig\", \"x5c\": [\n"
			+ "\"[Enthält das verwendete Signer-Zertifikat als Base64 ASN.1 DER-Encoding. Hier kommt ausnahmsweise NICHT URL-safes Base64-Encoding zum Einsatz!]\"\n" + "] }\n" + "{\n"
			+ "\"auth_pair_endpoint\": \"[URL des Biometrie-Authorization-Endpunkts - dieser ist nur im Internet verfügbar]\",\n" + "\"sso_endpoint\": \"[URL des SSO-Authorization Endpunkts.]\", \"uri_pair\": \"[URL des Pairing-Endpunkts.]\", "
			+ "\"token_endpoint\": \"[URL des Authorization-Endpunkts.]\", \"uri_disc\": \"[URL des Discovery Document.]\",\n" + "\"issuer\": \"http://url.des.idp\",\n"
			+ "\"jwks_uri\": \"[URL einer JWKS-Struktur mit allen vom Server verwendeten Schlüsseln]\", \"exp\": \"[Gültigkeit des Token. Beispiel: 1618330390]\",\n"
			+ "\"iat\": \"[Zeitpunkt der Ausstellung des Token. Beispiel: 1618243990]\", \"uri_puk_idp_enc\": \"http://url.des.idp/idpEnc/jwk.json\",\n"
			+ "\"uri_puk_idp_sig\": \"http://url.des.idp/idpSig/jwk.json\",\n" + "\"subject_types_supported\": [\n"
			+ "\"authorization_endpoint\": \"[URL des Authorization Endpunkts.]\",\n" + "\"pairwise\" ],\n" + "\"id_token_signing_alg_values_supported\": [ \"BP256R1\"\n"
			+ "], \"response_types_supported\": [\n" + "\"code\"\n"
			+ "], \"scopes_supported\": [\n" + "\"openid\", \"e-rezept\" \"pairing\"\n" + "], \"response_modes_supported\": [\n" + "\"query\" ],\n"
			+ "\"grant_types_supported\": [ \"authorization_code\"\n" + "], \"acr_values_supported\": [\n" + "\"gematik-ehealth-loa-high\" ],\n"
			+ "\"token_endpoint_auth_methods_supported\": [ \"none\"\n" + "], \"code_challenge_methods_supported\": [\n" + "\"S256\" ]\n}";

	/**
	 * Fixed defaults; no method in this class changes these two values.
	 */
	private String alg = "BP256R1";
	private String kid = "puk_disc_sig";
	private String x5c;

	private String authorization_endpoint;
	private String auth_pair_endpoint;
	private String sso_endpoint;
	private String uri_pair;
	private String token_endpoint;
	private String uri_disc;
	private String issuer;
	private String jwks_uri;
	private String exp;
	private String iat;
	private String uri_puk_idp_enc;
	private String uri_puk_idp_sig;
	private String subject_types_supported;
	private String id_token_signing_alg_values_supported;
	private String response_types_supported;
	private String scopes_supported;
	private String response_modes_supported;
	private String grant_types_supported;
	private String acr_values_supported;
	private String token_endpoint_auth_methods_supported;
	private String code_challenge_methods_supported;

	/**
	 * Raw compact JWT text as received; the three fields below hold its decoded parts.
	 */
	private String discoveryDocumentJWT;
	private String discoveryDocumentHeader;
	private String discoveryDocumentBody;
	private String discoveryDocumentSignature;
	/**
	 * Only an initial value; readDiscoveryDocument replaces it with the URL configured for the
	 * chosen backend before the request is made.
	 */
	private String discoveryDocumentURL = "https://idp.zentral.idp.splitdns.ti-dienste.de/.well-known/openid-configuration";

	/**
	 * Does an HTTP GET and stores the whole response body as the token text. An empty body or an
	 * exception leaves the previous value (initially null) in place.
	 */
	public void readDiscoveryDocument(ERezeptConstants.EREZEPT_BACKEND backend) {
		this.discoveryDocumentURL = ERezeptConstants.backend(backend).getDiscoveryDocumentURL();
		CloseableHttpClient httpClient = HttpClients.createDefault();
		HttpGet request = new HttpGet(this.discoveryDocumentURL);
		// try-with-resources closes the response. The client built above is not closed in this
		// method.
		try (CloseableHttpResponse response = httpClient.execute(request)) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				this.discoveryDocumentJWT = EntityUtils.toString(entity);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void decodeDiscoveryDocumentJWT() {
		// A compact JWT has three dot-separated parts: header, payload and signature. Only the
		// first two are decoded.
		String[] chunks = this.discoveryDocumentJWT.split("\\.");
		// JWT parts use the URL-safe Base64 alphabet, so the plain decoder would reject '-' and
		// '_'.
		Base64.Decoder decoder = Base64.getUrlDecoder();
		// Both decoded parts are stored as JSON text; the String(byte[]) constructor uses the
		// platform's default charset.
		this.discoveryDocumentHeader = new String(decoder.decode(chunks[0]));
		this.discoveryDocumentBody = new String(decoder.decode(chunks[1]));
	}

	/**
	 * Parsing happens outside the try, so malformed header JSON throws to the caller instead of
	 * returning null.
	 */
	public String getJSONAssignmentFromHeader(String key) {
		JsonObject jsonObject = new JsonParser().parse(this.discoveryDocumentHeader).getAsJsonObject();
		try {
			// A missing key makes get return null; the resulting exception, like a non-primitive
			// value, ends in the null return below.
			return jsonObject.get(key).getAsString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getJSONAssignmentFromBody(String key) {
		// Works like the header lookup, but on the decoded payload; for example, the key "issuer"
		// returns that claim's string.
		JsonObject jsonObject = new JsonParser().parse(this.discoveryDocumentBody).getAsJsonObject();
		try {
			return jsonObject.get(key).getAsString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getJWTAsString() {
		return this.discoveryDocumentJWT;
	}
}
