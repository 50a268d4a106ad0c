package com.dalmeto.eRezeptServices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.keys.AesKey;
import org.jose4j.lang.JoseException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * 
 * Authentifizierung am Fachdienst (Fall SMC-B)
 * 
 *
 */
public class ERezeptTIAuthentifizierung {

	/**
	 * Set only by getDiscoveryDocument; every later step reads endpoints from it, so it must be
	 * loaded before step 3.
	 */
	private static ERezeptDiscoveryDocument dd;
	private static final CloseableHttpClient httpClient = HttpClients.createDefault();
	/**
	 * Replaced with a fresh 256-bit AES key on each authenticate; the same bytes are sent to the
	 * IDP in step 8 and used in decryptAccessToken, so they must not change between the two.
	 */
	private static byte[] tokenKey = new byte[32];
	/**
	 * Cached token without the "Bearer " prefix; null makes getAccessToken run a full
	 * authentication.
	 */
	private static String accessToken;

	/**
	 * Führt die Authentifizierung am Fachdienst mit der SMC-B über den Konnektor durch.
	 * 
	 * @param tiConnectorMessenger Zugang zum Konnektor
	 * 
	 * @return AccessToken für den Zugriff auf die Services des Fachdienstes
	 * 
	 */
	private static String authenticate(ERezeptTIConnectorMessenger tiConnectorMessenger)
			throws URISyntaxException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException,
			ParseException, IOException, CertificateException {

		/*
		 * Schritt 0
		 * Generiere Token Key
		 */
		createTokenKey();

		/*
		 * Schritt 1
		 * DiscoveryDocument herunterladen und Signatur validieren
		 */
		System.out.println("Schritt 1: DiscoveryDocument herunterladen und Signatur validieren");
		// Must run before any dd lookup below, including authorizationChallengeRequest.
		getDiscoveryDocument();

		/*
		 * Schritt 2
		 * Codechallenge und mit dem Hash256 CodeVerifier generieren 
		 */
		System.out.println("Schritt 2: Codechallenge und mit dem Hash256 CodeVerifier generieren");
		// The verifier stays local until step 8; only its hash goes out in step 3, and the IDP
		// checks that they match.
		String codeVerifier = createCodeVerifier();
		String codeChallenge = createCodeChallenge(codeVerifier);

		/*
		 * Schritt 3
		 * Authorization Challenge beantragen
		 */
		System.out.println("Schritt 3 Authorization Challenge beantragen");
		// Null when the response has no entity or cannot be parsed as JSON.
		String challengeToken = authorizationChallengeRequest(codeChallenge);

		/*
		 * Schritt 4
		 * Challenge Token über Konnektor mit SMCB signieren und mittels Public Key verschlüsseln
		 */
		System.out.println("Schritt 4 Challenge Token über Konnektor SMCB signieren und mittels Public Key verschlüsseln");
		String cardCertificate = tiConnectorMessenger.readCardCertificate();
		// The signature covers "header.body" of a JWT that embeds the card certificate as x5c and
		// the challenge as njwt.
		String signedChallengeToken = signHashChallengeToken(cardCertificate, challengeToken, tiConnectorMessenger);

		String authorization_endpoint = dd.getJSONAssignmentFromBody("authorization_endpoint");
		String token_endpoint = dd.getJSONAssignmentFromBody("token_endpoint");
		String uri_puk_idp_enc = dd.getJSONAssignmentFromBody("uri_puk_idp_enc");
		dd.getJSONAssignmentFromBody("uri_puk_idp_sig");
		// 32 key bytes encode to 43 base64url characters without padding.
		String tokenKeyString = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenKey);
		
		// One IDP key encrypts both the signed challenge in step 7 and the token key with verifier
		// in step 8.
		JsonWebKey encKey = get_puk_idp_enc(uri_puk_idp_enc);

		HttpPost challengeTokenPost = encryptSignedChallengeTokenIntoHttpPost(signedChallengeToken, encKey, challengeToken, authorization_endpoint);
		/*
		 * Schritt 7
		 * Verschlüsselte Challenge Response zusammen mit dem verschlüsselten Challenge Token mittels Multiparts HTTP Post 
		 * verschicken im Austausch für ein Authorisation-Code
		 */
		System.out.println("Schritt 7 verschlüsselte Challenge Response zusammen mit dem verschlüsselten Challenge Token mittels Multiparts HTTP Post verschicken im Austausch für ein Authorisation-Code");

		String authorizationCode = sendChallengeResponseForAuthorizationCode(challengeTokenPost);
		/*
		 * Schritt 8
		 * Token ID und CodeChallange verschlüsset zurückschicken
		 */
		System.out.println("Schritt 8 Token ID und CodeChallange verschlüsset zurückschicken");

		
		// The token key travels encrypted in key_verifier so the IDP can encrypt the access token
		// with it.
		HttpPost tokenAndCodePost = encryptCodeChallangeIntoHttpPost(codeVerifier, encKey, authorizationCode, token_endpoint, tokenKeyString);

		accessToken = sendCodeChallangeForAccessToken(tokenAndCodePost);
		// The field is overwritten in place; if decryption fails, the encrypted value returned by
		// step 8 stays cached.
		accessToken = decryptAccessToken(accessToken);
		
		return accessToken;
	}

	/**
	 * Liest das DiscoveryDocument ein und prüft anhand einer Signatur die Integrität des Inhalts
	 */
	private static void getDiscoveryDocument() {
		dd = new ERezeptDiscoveryDocument();
		dd.readDiscoveryDocument(ERezeptConstants.defaultBackend);
		dd.decodeDiscoveryDocumentJWT();
	}

	/**
	 * Erzeugt einen zufälligen CodeVerifier
	 * 
	 * @return Base64 Code des SHA256 Hashs einer Zufallszeichenkette
	 * 
	 */
	private static String createCodeVerifier() {
		// start=0 and end=0 draw 123 characters from the whole char range; hashing yields 32
		// bytes, so the verifier is always 43 base64url characters.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(
				DigestUtils.sha256(RandomStringUtils.random(123, 0, 0, false, false, null, new SecureRandom())));
	}

	/**
	 * Berechnet die CodeChallenge aus dem CodeVerifier
	 * 
	 * @param codeVerifier neuer Code
	 * 
	 * @return Base64 Code des SHA256 Hashs
	 */
	private static String createCodeChallenge(String codeVerifier) {

		// S256 rule: challenge = base64url(SHA-256(verifier)) without padding, again 43
		// characters; it must match code_challenge_method=S256 in the query.
		return new String(Base64.getUrlEncoder().withoutPadding().encode(DigestUtils.sha256(codeVerifier)));
	}

	/**
	 * Berechnet die Anfrage an den Authorisation-Endpoint
	 * 
	 * @param codeChallenge neuer Code
	 * 
	 * @return Authorisation Challenge Token
	 * 
	 * @throws URISyntaxException wenn die Daten nicht gesetzt werden konnten
	 */
	private static String authorizationChallengeRequest(String codeChallenge) throws URISyntaxException {

		// Values are concatenated without URL encoding; the challenge needs none because base64url
		// uses only unreserved characters.
		String httpAdresse = dd.getJSONAssignmentFromBody("authorization_endpoint")
				+ "?scope=openid+e-rezept&response_type=code&redirect_uri="
				+ ERezeptConstants.backend(ERezeptConstants.defaultBackend).getRedirectURI()
				+ "&state=AcYxMQ5MZMpRh6WOBjs8&code_challenge_method=S256&code_challenge=" + codeChallenge
				+ "&nonce=nN4LkW1moAwg1tofYZtffsdf&client_id="
				+ ERezeptConstants.backend(ERezeptConstants.defaultBackend).getClientId();
		HttpGet request = new HttpGet(httpAdresse);
		request.addHeader("User-Agent", ERezeptConstants.backend(ERezeptConstants.defaultBackend).getUserAgent());

		System.out.println("GET Request 13: " + httpAdresse);
		for (Header h : request.getAllHeaders()) {
			System.out.println("GET Request 13 Header: " + h.getName() + " : " + h.getValue());
		}

		// try-with-resources closes the response; a missing "challenge" key throws instead of
		// returning null.
		try (CloseableHttpResponse response = httpClient.execute(request)) {

			HttpEntity entity = response.getEntity();

			if (entity != null) {
				String returnValue = EntityUtils.toString(entity);
				JSONObject jsonObject = (JSONObject) new JSONParser().parse(returnValue);

				return jsonObject.get("challenge").toString();
			}
		}
		
		catch (IOException | org.json.simple.parser.ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Signiert den besorgten Verifier, um ihn anschließend im nächsten Schritt des
	 * Authorisation Token Grants mitzuschicken
	 * 
	 * @param cardCertificate       Zertifikat wird mitgeschickt (x5c), damit der
	 *                              Server direkt alles da hat, um die Signatur
	 *                              gegenprüfen zu können
	 * @param challengeToken     Das Verifier Token wird signiert
	 * @param tiConnectorMessenger ConnectorMessenger
	 * 
	 * @return Signierter Verifier
	 * 
	 */
	private static String signHashChallengeToken(String cardCertificate, String challengeToken,
			ERezeptTIConnectorMessenger tiConnectorMessenger) {

		// Head des JWTs, wo x5c=erstelltesKartenZertifikat mitgeschickt wird
		String subEntityStringHead = "{\"typ\":\"JWT\",\"cty\":\"NJWT\"," + "\"alg\":\"PS256\","
				+ "\"x5c\":[\"" + cardCertificate + "\"]}";

		// HeadString wird Base64-Enkodiert
		String base64subEntityStringHead = Base64.getUrlEncoder().withoutPadding().encodeToString(subEntityStringHead.getBytes());

		// das Body des JWTs, darin wird das challengeToken mitgeschickt
		String subEntityStringBody = "{\"njwt\":\"" + challengeToken + "\"}";

		// BodyString wird Base64-Enkodiert
		String base64subEntityStringBody = Base64.getUrlEncoder().withoutPadding().encodeToString(subEntityStringBody.getBytes());

		// JWT wird zusammengesetzt, der ungeschützter JWT
		// header.body
		String subEntityStringwithSignerCertificateAndChallengeToken = base64subEntityStringHead + "."
				+ base64subEntityStringBody;

		// Hash256 wird erstellt und per Base64 enkodiert
		String gehashterString = Base64.getEncoder()
				.encodeToString(DigestUtils.sha256(subEntityStringwithSignerCertificateAndChallengeToken));

		// Hash256 wird an Konnektor geschickt und damit signiert
		String challengeTokenSignatur = tiConnectorMessenger.externalAuthenticate(gehashterString);

		// Signierter Verifier wird zurückgegeben
		return subEntityStringwithSignerCertificateAndChallengeToken + "." + challengeTokenSignatur;
	}

	/**
	 * TokenKey erstellen
	 * 
	 * @throws NoSuchAlgorithmException AES nicht verfügbar
	 */
	private static void createTokenKey() throws NoSuchAlgorithmException {

		// "AES" with 256 bits gives getEncoded() a 32-byte array, the size AesKey needs for the
		// token key.
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		keyGen.init(256);
		SecretKey secretKey = keyGen.generateKey();
		tokenKey = secretKey.getEncoded();

	}

	/**
	 * Entschlüsselt den AccessToken mit dem TokenKey
	 * 
	 * @param accessCode verschlüsselter AccessToken
	 * 
	 * @return entschlüsselter AccessToken
	 */
	private static String decryptAccessToken(String accessCode) {

		JsonWebEncryption accessCodeJwe = new JsonWebEncryption();
		// Must be the key sent as token_key in step 8, or decryption fails.
		Key key = new AesKey(tokenKey);

		accessCodeJwe.setKey(key);

		// Any failure is printed and the input is returned unchanged; on success the inner token
		// comes from the payload's njwt field.
		try {
			accessCodeJwe.setCompactSerialization(accessCode);

			JSONObject accessCodeJWT = (JSONObject) new JSONParser().parse(accessCodeJwe.getPlaintextString());
			accessCode = accessCodeJWT.get("njwt").toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessCode;
	}

	/**
	 * Returns "Bearer " plus the cached token and authenticates first when none is cached or the
	 * cached one expires within 10 seconds. A connector messenger is built only in those cases.
	 */
	public static String getAccessToken(Boolean useConnector, Integer tlsModus, String certificate,
			String clientCert, String clientCertPwd, String ip, String port, String clientSystemID,
			String mandantID, String workplaceID) {

		if (accessToken == null) {
			try {
				
				ERezeptTIConnectorMessenger tiConnectorMessenger = new ERezeptTIConnectorMessenger(useConnector, tlsModus, certificate, clientCert,
						clientCertPwd, ip, port, clientSystemID, mandantID, workplaceID);
				authenticate(tiConnectorMessenger);
				
			} catch (InvalidKeyException | NoSuchAlgorithmException | InvalidAlgorithmParameterException
					| IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException | ParseException
					| CertificateException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			// accessToken auseinandernehmen und Payload Base64 decodieren
			String[] parts = accessToken.split("\\.");

			Base64.Decoder decoder = Base64.getUrlDecoder();

			// parts[1] is the JWT payload, which carries exp in seconds since the epoch.
			String jwtPayloadString = new String(decoder.decode(parts[1]));

			// String in json wandeln
			JSONObject jwtPayload = null;
			try {
				jwtPayload = (JSONObject) new JSONParser().parse(jwtPayloadString);
			} catch (org.json.simple.parser.ParseException e1) {
				e1.printStackTrace();
			}

			// Prüfe ob der AccessToken noch Gültigkeit hat
			Boolean expired = true;
			Long expirationTime = jwtPayload == null ? null : (Long) jwtPayload.get("exp");
			Long unixTime = System.currentTimeMillis() / 1000L;

			// A 10 second margin counts nearly expired tokens as expired: exp=1000 at now=990
			// gives 1000 > 1000, false, so it reauthenticates. A payload without JSON or exp
			// counts as expired too.
			if (expirationTime != null && expirationTime > unixTime + 10)
				expired = false;

			if (expired) {
				try {
					
					ERezeptTIConnectorMessenger tiConnector = new ERezeptTIConnectorMessenger(useConnector, tlsModus, certificate, clientCert,
							clientCertPwd, ip, port, clientSystemID, mandantID, workplaceID);
					authenticate(tiConnector);
				} catch (InvalidKeyException | NoSuchAlgorithmException | InvalidAlgorithmParameterException
						| IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException | ParseException
						| CertificateException | URISyntaxException | IOException e) {
					e.printStackTrace();
				}
			}
		}
			// Seven characters "Bearer " are prepended here and stripped again in setAccessToken.
			return "Bearer " + accessToken;
		}

		public static void setAccessToken(String accessToken) {
			// Values shorter than 10 characters clear the cache and force a new authentication;
			// otherwise the first 7 characters are dropped, matching the prefix added by
			// getAccessToken.
			if (accessToken.length() < 10) {
				ERezeptTIAuthentifizierung.accessToken = null;
			} else {
				ERezeptTIAuthentifizierung.accessToken = accessToken.substring(7);
			}
		}

		/**
		 * Signierter Verifier wird mit dem öffentlichen Schlüssel des IDP verschlüsselt und
		 * in einen HTTP POST-Request gepackt
		 * 
		 * @param signedChallangeToken            signierter verifier
		 * @param jwk             öffentlicher Schlüssel des IDP zum Verschlüsseln
		 * @param challengeToken     unsignierter verifier
		 * @param httpAdresse    Die Adresse des Servers
		 * 
		 * @return POST-Request in dem die verschlüsselte signierte Verifier-Mitteilung
		 *         beinhaltet ist.
		 */
		private static HttpPost encryptSignedChallengeTokenIntoHttpPost(String signedChallangeToken, JsonWebKey jwk,
				String challengeToken, String httpAdresse)
				throws InvalidKeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
				IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, UnsupportedEncodingException {

			// Mitteilung als JSON formatieren
			String jwePayload = "{\"njwt\":\"" + signedChallangeToken + "\"}";

			// verschlüssel die Mitteilung
			JsonWebEncryption jwe = new JsonWebEncryption();
			// ECDH-ES with A256GCM derives the content key from the IDP's public key; cty NJWT
			// marks the payload as a nested JWT.
			jwe.setPayload(jwePayload);
			jwe.setAlgorithmHeaderValue("ECDH-ES");
			jwe.setEncryptionMethodHeaderParameter("A256GCM");
			jwe.setKey(jwk.getKey());
			jwe.setHeader("cty", "NJWT");

			// Auslesen des Ablaufdatums aus dem verifierToken
			String[] chunks = challengeToken.split("\\.");
			Base64.Decoder decoder = Base64.getUrlDecoder();

			String challengeTokenBody = new String(decoder.decode(chunks[1]));
			JSONObject jsonObject = null;
			Long exp = null;

			try {
				jsonObject = (JSONObject) new JSONParser().parse(challengeTokenBody);
				exp = (Long) jsonObject.get("exp");
			} catch (org.json.simple.parser.ParseException e2) {
				e2.printStackTrace();
			}

			// Setzen des Ablaufdatums
			jwe.getHeaders().setObjectHeaderValue("exp", exp);

			String signedEncryptedChallange = "";
			try {
				signedEncryptedChallange = jwe.getCompactSerialization();
			} catch (JoseException e1) {
				e1.printStackTrace();
			}

			// Multipart-Body wird erzeugt, aber nicht verwendet
			MultipartEntityBuilder.create()
					.addBinaryBody("signed_challenge", signedEncryptedChallange.getBytes()).build();

			// Als Formular-POST aufbereiten
			HttpPost request = new HttpPost(httpAdresse);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// The challenge is sent as the form field signed_challenge, URL-encoded as UTF-8.
			nvps.add(new BasicNameValuePair("signed_challenge", signedEncryptedChallange));

			request.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8));

			request.addHeader("Accept", "application/json");
			request.addHeader("User-Agent", ERezeptConstants.backend(ERezeptConstants.defaultBackend).getUserAgent());

			return request;
		}
		
		/**
		 * Extrahiert aus dem Response-Header des externen Authnetication-Endpoint den Authorization Code
		 * Des Endpoints
		 * 
		 * @param httpPostRequest HTTP Post Request an den Authentication Endpoint
		 * 
		 * @throws ParseException
		 * @throws IOException
		 * 
		 * @return the Authorization code
		 */
		private static String sendChallengeResponseForAuthorizationCode(HttpPost httpPostRequest)
				throws ParseException, IOException {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			httpPostRequest.getEntity().writeTo(out);

			try {
				// The authorization code arrives in the Location header's query, not in the body.
				CloseableHttpResponse response = httpClient.execute(httpPostRequest);

				Header[] locationHeaders = response.getHeaders("Location");
				String query = "";

				// Only a single Location header is parsed.
				if (locationHeaders.length == 1) {
					query = locationHeaders[0].getValue().split("\\?")[1];
				}

				Map<String, String> query_pairs = new LinkedHashMap<String, String>();
				String[] pairs = query.split("&");
				for (String pair : pairs) {
					// Each pair is split at its first '='; both sides are URL-decoded, and a
					// repeated name keeps its last value. A pair without a name, as the empty
					// query when no Location header came, is skipped.
					int idx = pair.indexOf("=");
					if (idx > 0) {
						query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
								URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
					}
				}
				// Null when the query has no code parameter.
				return query_pairs.get("code");
			}

			catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Den öffentlichen Schlüssel des Authorisation Servers bekommen
		 * 
		 * @param httpAdresse    Adresse des Auth-Servers
		 * 
		 * @return JsonWebKey für den Aufbau des JWEs
		 */
		private static JsonWebKey get_puk_idp_enc(String httpAdresse) {

			HttpGet request = new HttpGet(httpAdresse);
			request.addHeader("User-Agent", ERezeptConstants.backend(ERezeptConstants.defaultBackend).getUserAgent());
			
			try (CloseableHttpResponse response = httpClient.execute(request)) {
				
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String returnValue = EntityUtils.toString(entity);
					// addProvider leaves an already installed provider of the same name in place,
					// so repeated calls add nothing.
					Security.addProvider(new BouncyCastleProvider());
					return JsonWebKey.Factory.newJwk(returnValue);
				}
			} 
			catch (JoseException | IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Der Code Verifier und der TokenKey werden mit dem öffentlichen Schlüssel des IDP
		 * verschlüsselt und in einen HTTP POST-Request an den Token-Endpoint gepackt
		 * 
		 * @param codeVerifier       Code Verifier
		 * @param idpPublicEncKey    öffentlicher Schlüssel des IDP zum Verschlüsseln
		 * @param authorizationCode  Authorization Code
		 * @param httpAdresse        Die Adresse des Token-Endpoints
		 * @param tokenKey           TokenKey (Base64)
		 * 
		 * @return POST-Request mit dem verschlüsselten TokenKey und Code Verifier
		 */
		private static HttpPost encryptCodeChallangeIntoHttpPost(String codeVerifier, JsonWebKey idpPublicEncKey,
				String authorizationCode, String httpAdresse, String tokenKey) {

			// Verschlüssle folgene Parameter:
			// - Initial Client Key (token_key)
			// - Code Verifier (code_verifier)
			JsonWebEncryption jwe = new JsonWebEncryption();
			// token_key and code_verifier travel together in one JWE for the IDP.
			JSONObject jsonPayload = new JSONObject();
			jsonPayload.put("token_key", tokenKey);
			jsonPayload.put("code_verifier", codeVerifier);
			jwe.setPayload(jsonPayload.toString());
			jwe.setAlgorithmHeaderValue("ECDH-ES");
			jwe.setEncryptionMethodHeaderParameter("A256GCM");
			jwe.setKey(idpPublicEncKey.getKey());
			// cty JSON marks a plain JSON payload, unlike the NJWT of step 7.
			jwe.setHeader("cty", "JSON");

			String encryptedTokenAndVerifier = "";
			try {
				encryptedTokenAndVerifier = jwe.getCompactSerialization();
			} catch (JoseException e) {
				e.printStackTrace();
			}

			// Als Formular-POST aufbereiten
			HttpPost postRequest = new HttpPost(httpAdresse);

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// Only key_verifier is encrypted; the remaining fields are sent as plain form values.
			nvps.add(new BasicNameValuePair("key_verifier", encryptedTokenAndVerifier));
			nvps.add(new BasicNameValuePair("code", authorizationCode));
			nvps.add(new BasicNameValuePair("grant_type", "authorization_code"));
			// redirect_uri and client_id come from the same backend entry as in step 3.
			nvps.add(new BasicNameValuePair("redirect_uri", ERezeptConstants.backend(ERezeptConstants.defaultBackend).getRedirectURI()));
			nvps.add(new BasicNameValuePair("client_id", ERezeptConstants.backend(ERezeptConstants.defaultBackend).getClientId()));

			postRequest.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8));

			postRequest.addHeader("Accept", "application/json");
			postRequest.addHeader("User-Agent",
					ERezeptConstants.backend(ERezeptConstants.defaultBackend).getUserAgent());

			return postRequest;
		}

		/**
		 * Schickt den Request an den Token-Endpoint und liest den AccessToken aus der Antwort
		 * 
		 * @param httpPostRequest HTTP Post Request an den Token-Endpoint
		 * 
		 * @throws IOException
		 * 
		 * @return der (verschlüsselte) AccessToken
		 */
		private static String sendCodeChallangeForAccessToken(HttpPost httpPostRequest)
				throws IOException {

			try {
				CloseableHttpResponse response = httpClient.execute(httpPostRequest);

				String responseBodyString = EntityUtils.toString(response.getEntity());
				JSONObject responseBody = (JSONObject) new JSONParser().parse(responseBodyString);
				
				// Still encrypted here; decryptAccessToken opens it with the token key.
				return (String) responseBody.get("access_token");
			}

			catch (IOException | org.json.simple.parser.ParseException e) {
				e.printStackTrace();
			}
			// An empty string, not null, after an I/O or JSON error.
			return "";
		}

	/**
	 * Gibt einen httpPost request als Text aus
	 * 
	 * @param httppost das ist der HTTP Post request
	 * 
	 * @return Textdarstellung des Requests
	 */
	public static String httpPostToString(HttpPost httppost) {

		StringBuilder sb = new StringBuilder();

		sb.append("\nRequestLine:");
		sb.append(httppost.getRequestLine().toString());
		int i = 0;

		for (Header header : httppost.getAllHeaders()) {
			// The "Header:" label is written once, before the first header.
			if (i == 0)
				sb.append("\nHeader:");
			i++;
			sb.append(header.getName() + " = " + header.getValue() + ";\n ");
		}

		HttpEntity entity = httppost.getEntity();
		String content = "";
		if (entity != null) {
			try {
				// Reads the entity body; the form entities built in this class are repeatable, so
				// the request can still be sent afterwards.
				content = EntityUtils.toString(entity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		sb.append("\nContent:");
		sb.append(content);

		return sb.toString();
	}
}
