/*
 * Starts the stand-ins for the hosts this program talks to but that cannot be reached here: the
 * Konnektor (a device), the IDP (a sign-in service) and the E-Rezept-Fachdienst (a server that can't
 * be had). They are for tests and tries on this machine only and listen on 127.0.0.1:
 * HTTP for all three (Konnektor at /, IDP at /idp, Fachdienst at /erp) and TLS with a required
 * client certificate for the Konnektor.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.SSLParameters;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class StandIns {

	static final SecureRandom ZUFALL = new SecureRandom();

	public final Konnektor konnektor;
	public final Idp idp;
	public final Fachdienst fachdienst;
	private final HttpServer http;
	private final HttpsServer tls;

	private StandIns(int httpPort, int tlsPort) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		konnektor = new Konnektor();
		idp = new Idp();
		fachdienst = new Fachdienst(idp.signaturSchluessel());

		// Here the IDP and the Fachdienst answer over plain HTTP, while the real services are
		// reached only over HTTPS.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", konnektor);
		http.createContext("/idp", idp);
		http.createContext("/erp", fachdienst);
		http.setExecutor(Executors.newCachedThreadPool());

		tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", tlsPort), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(konnektor.tlsKontext) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters p = getSSLContext().getDefaultSSLParameters();
				p.setNeedClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		tls.createContext("/", konnektor);
		tls.setExecutor(Executors.newCachedThreadPool());

		http.start();
		tls.start();
	}

	/** Starts all stand-ins; port 0 takes a free port. */
	public static StandIns starten(int httpPort, int tlsPort) throws Exception {
		return new StandIns(httpPort, tlsPort);
	}

	public void stoppen() {
		http.stop(0);
		tls.stop(0);
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int tlsPort() {
		return tls.getAddress().getPort();
	}

	public String basis() {
		return "http://127.0.0.1:" + httpPort();
	}

	/** The -D settings that point the program at these stand-ins. */
	public String[] einstellungen() {
		return new String[] { "-Derezept.idp=" + basis() + "/idp/.well-known/openid-configuration",
				"-Derezept.fachdienst=" + basis() + "/erp", "-Derezept.titus=" + basis() };
	}

	public static void main(String[] args) throws Exception {
		StandIns s = starten(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
				args.length > 1 ? Integer.parseInt(args[1]) : 8443);
		System.out.println("Stand-ins for Konnektor, IDP and E-Rezept-Fachdienst on 127.0.0.1 (Ctrl-C stops them).");
		System.out.println("Settings for the program:");
		System.out.println("  " + String.join(" ", s.einstellungen()));
		System.out.println("JSON values, tlsModus 0:");
		System.out.println("  \"useConnector\":true,\"tlsModus\":0,\"ip\":\"127.0.0.1\",\"port\":" + s.httpPort());
		System.out.println("JSON values, tlsModus 3:");
		System.out.println("  \"useConnector\":true,\"tlsModus\":3,\"ip\":\"127.0.0.1\",\"port\":" + s.tlsPort()
				+ ",\"certificate\":\"" + s.konnektor.serverZertifikat + "\",\"clientCert\":\""
				+ s.konnektor.clientPkcs12 + "\",\"clientCertPwd\":\"" + s.konnektor.clientPasswort + "\"");
		new CountDownLatch(1).await();
	}

	// ---- helpers shared by the stand-ins ----

	static final RSAKeyGenParameterSpec RSA_2048 = new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4);

	static KeyPair schluesselpaar(String algorithmus, AlgorithmParameterSpec parameter) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance(algorithmus, BouncyCastleProvider.PROVIDER_NAME);
		g.initialize(parameter);
		return g.generateKeyPair();
	}

	/** A certificate for the key, issued by the given issuer, or self-signed when there is none, with the given subject alternative names. */
	static X509Certificate zertifikat(String cn, PublicKey schluessel, X509Certificate aussteller, PrivateKey ausstellerSchluessel,
			String signaturAlgorithmus, boolean ca, GeneralName... alternativNamen) throws Exception {
		X500Name subjekt = new X500Name("CN=" + cn);
		X500Name ausstellerName = aussteller == null ? subjekt : X500Name.getInstance(aussteller.getSubjectX500Principal().getEncoded());
		long jetzt = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ausstellerName, new BigInteger(64, ZUFALL),
				new Date(jetzt - 60_000L), new Date(jetzt + 365L * 24 * 3600 * 1000), subjekt, schluessel);
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		if (alternativNamen.length > 0) {
			builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(alternativNamen));
		}
		return new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME).getCertificate(builder.build(
				new JcaContentSignerBuilder(signaturAlgorithmus).setProvider(BouncyCastleProvider.PROVIDER_NAME).build(ausstellerSchluessel)));
	}

	static String anfrageText(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** True when each signer's signature holds under its enclosed certificate and that certificate passes the check. */
	static boolean signaturenGueltig(CMSSignedData cms, Predicate<X509Certificate> zertifikatGueltig) throws Exception {
		for (SignerInformation s : cms.getSignerInfos().getSigners()) {
			@SuppressWarnings("unchecked")
			Collection<X509CertificateHolder> treffer = cms.getCertificates().getMatches(s.getSID());
			X509Certificate zert = zertifikatAus(treffer.iterator().next().getEncoded());
			if (!zertifikatGueltig.test(zert) || !s.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(zert))) {
				return false;
			}
		}
		return true;
	}

	static void antworten(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			ex.getResponseHeaders().set("Content-Type", contentType);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	static void antworten(HttpExchange ex, int status, String contentType, String body) throws IOException {
		antworten(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	static Document xml(String text) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
	}

	/** Trimmed text of the first element with that local name, or null. */
	static String text(Document doc, String lokalerName) {
		NodeList l = doc.getElementsByTagNameNS("*", lokalerName);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	static byte[] base64(String text) {
		return Base64.getMimeDecoder().decode(text);
	}

	static String base64(byte[] daten) {
		return Base64.getEncoder().encodeToString(daten);
	}

	static X509Certificate zertifikatAus(byte[] der) throws Exception {
		return (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
	}
}
