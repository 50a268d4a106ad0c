/*
 * Stand-in for the identity provider (IDP) of the TI (a sign-in service): a plain replacement for
 * tests and tries on this machine, not the real service. It serves a signed discovery document, a
 * challenge, the authorization code for a signed challenge and the encrypted access token, in the
 * steps that ERezeptTIAuthentifizierung takes. Its JWTs are real base64url JWTs (ES256, P-256).
 */
package stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jose4j.json.JsonUtil;
import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jwk.EcJwkGenerator;
import org.jose4j.jwk.EllipticCurveJsonWebKey;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.AesKey;
import org.jose4j.keys.EllipticCurves;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class Idp implements HttpHandler {

	private final EllipticCurveJsonWebKey signatur = EcJwkGenerator.generateJwk(EllipticCurves.P256);
	private final EllipticCurveJsonWebKey verschluesselung = EcJwkGenerator.generateJwk(EllipticCurves.P256);
	/** issued challenges and codes, each with the code_challenge (and for codes the subject) it belongs to */
	private final Map<String, String> challenges = new ConcurrentHashMap<>();
	private final Map<String, String[]> codes = new ConcurrentHashMap<>();

	Idp() throws Exception {
		signatur.setKeyId("puk_idp_sig");
		verschluesselung.setKeyId("puk_idp_enc");
	}

	PublicKey signaturSchluessel() {
		return signatur.getPublicKey();
	}

	@Override
	public void handle(HttpExchange ex) {
		try {
			String basis = "http://" + ex.getRequestHeaders().getFirst("Host") + "/idp";
			String pfad = ex.getRequestURI().getPath().substring("/idp".length());
			boolean post = "POST".equals(ex.getRequestMethod());
			if (pfad.equals("/.well-known/openid-configuration")) {
				JwtClaims c = new JwtClaims();
				c.setIssuer(basis);
				c.setIssuedAtToNow();
				c.setExpirationTimeMinutesInTheFuture(24 * 60);
				c.setClaim("authorization_endpoint", basis + "/auth");
				c.setClaim("token_endpoint", basis + "/token");
				c.setClaim("uri_disc", basis + "/.well-known/openid-configuration");
				c.setClaim("uri_puk_idp_enc", basis + "/idpEnc/jwk.json");
				c.setClaim("uri_puk_idp_sig", basis + "/idpSig/jwk.json");
				c.setClaim("code_challenge_methods_supported", List.of("S256"));
				StandIns.antworten(ex, 200, "application/jwt", signieren(c, "JWT"));
			} else if (pfad.equals("/idpEnc/jwk.json")) {
				StandIns.antworten(ex, 200, "application/json", verschluesselung.toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY));
			} else if (pfad.equals("/idpSig/jwk.json")) {
				StandIns.antworten(ex, 200, "application/json", signatur.toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY));
			} else if (pfad.equals("/auth") && !post) {
				challenge(ex, basis, formular(ex.getRequestURI().getRawQuery()));
			} else if (pfad.equals("/auth")) {
				code(ex, formular(StandIns.anfrageText(ex)));
			} else if (pfad.equals("/token") && post) {
				token(ex, basis, formular(StandIns.anfrageText(ex)));
			} else {
				StandIns.antworten(ex, 404, "application/json", "{\"error\":\"not_found\"}");
			}
		} catch (Exception e) {
			try {
				StandIns.antworten(ex, 400, "application/json", "{\"error\":\"invalid_request\",\"error_description\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
			} catch (Exception ignored) {
				ex.close();
			}
		}
	}

	/** Step 3: a signed challenge for the client's code_challenge. */
	private void challenge(HttpExchange ex, String basis, Map<String, String> q) throws Exception {
		String codeChallenge = q.get("code_challenge");
		if (codeChallenge == null || !"S256".equals(q.get("code_challenge_method")) || q.get("client_id") == null) {
			throw new IllegalArgumentException("code_challenge, S256 und client_id fehlen");
		}
		JwtClaims c = new JwtClaims();
		c.setIssuer(basis);
		c.setIssuedAtToNow();
		c.setExpirationTimeMinutesInTheFuture(3);
		c.setGeneratedJwtId();
		c.setClaim("token_type", "challenge");
		c.setClaim("client_id", q.get("client_id"));
		c.setClaim("redirect_uri", q.get("redirect_uri"));
		c.setClaim("state", q.get("state"));
		c.setClaim("nonce", q.get("nonce"));
		c.setClaim("scope", q.get("scope"));
		c.setClaim("code_challenge", codeChallenge);
		c.setClaim("code_challenge_method", "S256");
		String challenge = signieren(c, "JWT");
		challenges.put(challenge, codeChallenge);
		StandIns.antworten(ex, 200, "application/json", "{\"challenge\":\"" + challenge + "\"}");
	}

	/** Step 7: the signed challenge, encrypted to the IDP, is exchanged for an authorization code. */
	private void code(HttpExchange ex, Map<String, String> form) throws Exception {
		Map<String, Object> aussen = JsonUtil.parseJson(entschluesseln(form.get("signed_challenge")));
		String[] teile = ((String) aussen.get("njwt")).split("\\.");
		Map<String, Object> kopf = JsonUtil.parseJson(new String(Base64.getUrlDecoder().decode(teile[0]), StandardCharsets.UTF_8));
		Map<String, Object> koerper = JsonUtil.parseJson(new String(Base64.getUrlDecoder().decode(teile[1]), StandardCharsets.UTF_8));
		String challenge = (String) koerper.get("njwt");
		String codeChallenge = challenge == null ? null : challenges.remove(challenge);
		// Only checks that a signature part is present, not that it verifies against the x5c
		// certificate, unlike the real IDP, which verifies the signed challenge.
		if (codeChallenge == null || teile.length != 3 || teile[2].isEmpty()) {
			throw new IllegalArgumentException("Challenge unbekannt oder nicht signiert");
		}
		JwtClaims claims = new JwtConsumerBuilder().setVerificationKey(signatur.getPublicKey()).setRequireExpirationTime()
				.setSkipDefaultAudienceValidation().build().processToClaims(challenge);
		String subjekt = StandIns.zertifikatAus(StandIns.base64((String) ((List<?>) kopf.get("x5c")).get(0)))
				.getSubjectX500Principal().getName();
		String code = zufall();
		codes.put(code, new String[] { codeChallenge, subjekt, (String) claims.getClaimValue("client_id") });
		ex.getResponseHeaders().set("Location", claims.getClaimValue("redirect_uri") + "?code=" + code + "&state=" + claims.getClaimValue("state"));
		StandIns.antworten(ex, 302, null, new byte[0]);
	}

	/** Step 8: code and code_verifier give the access token, encrypted with the client's token_key. */
	private void token(HttpExchange ex, String basis, Map<String, String> form) throws Exception {
		Map<String, Object> kv = JsonUtil.parseJson(entschluesseln(form.get("key_verifier")));
		String[] code = codes.remove(String.valueOf(form.get("code")));
		String verifier = (String) kv.get("code_verifier");
		if (code == null || verifier == null || !code[0].equals(Base64.getUrlEncoder().withoutPadding()
				.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))))) {
			StandIns.antworten(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		JwtClaims c = new JwtClaims();
		c.setIssuer(basis);
		c.setSubject(code[1]);
		c.setIssuedAtToNow();
		c.setExpirationTimeMinutesInTheFuture(5);
		c.setGeneratedJwtId();
		c.setClaim("client_id", code[2]);
		c.setClaim("scope", "openid e-rezept");
		String accessToken = signieren(c, "at+JWT");

		JsonWebEncryption jwe = new JsonWebEncryption();
		jwe.setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.DIRECT);
		jwe.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_256_GCM);
		jwe.setContentTypeHeaderValue("NJWT");
		jwe.setKey(new AesKey(Base64.getUrlDecoder().decode((String) kv.get("token_key"))));
		jwe.setPayload("{\"njwt\":\"" + accessToken + "\"}");
		StandIns.antworten(ex, 200, "application/json", "{\"access_token\":\"" + jwe.getCompactSerialization()
				+ "\",\"token_type\":\"Bearer\",\"expires_in\":300}");
	}

	private String signieren(JwtClaims claims, String typ) throws Exception {
		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claims.toJson());
		jws.setKey(signatur.getPrivateKey());
		jws.setKeyIdHeaderValue(signatur.getKeyId());
		jws.setHeader("typ", typ);
		jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256);
		return jws.getCompactSerialization();
	}

	private String entschluesseln(String kompakt) throws Exception {
		JsonWebEncryption jwe = new JsonWebEncryption();
		jwe.setCompactSerialization(kompakt);
		jwe.setKey(verschluesselung.getPrivateKey());
		return jwe.getPayload();
	}

	private static String zufall() {
		byte[] b = new byte[32];
		StandIns.ZUFALL.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	private static Map<String, String> formular(String text) {
		Map<String, String> werte = new LinkedHashMap<>();
		if (text != null) {
			for (String paar : text.split("&")) {
				int i = paar.indexOf('=');
				if (i > 0) {
					werte.put(URLDecoder.decode(paar.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(paar.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return werte;
	}
}
