/*
 * Tests three pieces of the authentication code without a real IDP. A cached token whose payload
 * uses base64url-only characters must be returned as it is. A discovery document served as a JWT
 * by a local HttpServer must be read and decoded; the erezept.idp property redirects the reader to
 * that server and is cleared afterwards. httpPostToString must render a request in an exact text
 * layout.
 */
package com.dalmeto.eRezeptServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class ERezeptTIAuthentifizierungTest {

	@Test
	void gecachterTokenMitBase64urlPayloadBleibtGueltig() {
		// The expiry is 600 seconds ahead, and the payload text is chosen so that its encoding
		// contains '-' or '_'.
		String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
				("{\"exp\":" + (System.currentTimeMillis() / 1000 + 600) + ",\"sub\":\"ÿÿ>?\"}").getBytes(StandardCharsets.UTF_8));
		// A '-' or '_' would make the standard (non-URL) Base64 decoder reject the payload, so
		// this guards the purpose of the test.
		assertTrue(payload.contains("-") || payload.contains("_"), payload);
		String token = "Bearer eyJhbGciOiJFUzI1NiJ9." + payload + ".c2ln";

		ERezeptTIAuthentifizierung.setAccessToken(token);
		// With a cached token that has not expired, the call must return that same string.
		assertEquals(token, ERezeptTIAuthentifizierung.getAccessToken(true, 0, null, null, null, "127.0.0.1", "1", "c", "m", "w"));
	}

	@Test
	void discoveryDocumentMitBase64urlZeichenWirdGelesen() throws Exception {
		String body = Base64.getUrlEncoder().withoutPadding().encodeToString(
				"{\"issuer\":\"https://idp.example/\",\"sub\":\"ÿÿ>?\"}".getBytes(StandardCharsets.UTF_8));
		assertTrue(body.contains("-") || body.contains("_"), body);
		byte[] jwt = ("eyJhbGciOiJFUzI1NiJ9." + body + ".c2ln").getBytes(StandardCharsets.US_ASCII);
		// Port 0 lets the system choose a free port; it is read back through
		// getAddress().getPort().
		HttpServer idp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		idp.createContext("/", ex -> {
			ex.sendResponseHeaders(200, jwt.length);
			ex.getResponseBody().write(jwt);
			ex.close();
		});
		idp.start();
		// The property overrides the discovery URL of whichever backend is chosen, so
		// defaultBackend reaches the local server.
		System.setProperty("erezept.idp", "http://127.0.0.1:" + idp.getAddress().getPort() + "/");
		try {
			ERezeptDiscoveryDocument dd = new ERezeptDiscoveryDocument();
			dd.readDiscoveryDocument(ERezeptConstants.defaultBackend);
			dd.decodeDiscoveryDocumentJWT();
			assertEquals("https://idp.example/", dd.getJSONAssignmentFromBody("issuer"));
		} finally {
			System.clearProperty("erezept.idp");
			idp.stop(0);
		}
	}

	@Test
	void httpPostToStringZeigtRequestlineHeaderUndInhalt() throws Exception {
		HttpPost post = new HttpPost("http://127.0.0.1:1/token");
		post.addHeader("Accept", "application/json");
		post.addHeader("User-Agent", "test");
		post.setEntity(new StringEntity("code=abc"));

		// The header entries end with ";\n " and the header block with "\n ", before "\nContent:"
		// and the body.
		assertEquals("\nRequestLine:POST http://127.0.0.1:1/token HTTP/1.1\nHeader:Accept = application/json;\n User-Agent = test;\n \nContent:code=abc",
				ERezeptTIAuthentifizierung.httpPostToString(post));
	}
}
