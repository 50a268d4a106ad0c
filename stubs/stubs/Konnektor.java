/*
 * Stand-in for the Konnektor (a device): a plain replacement for tests and tries on this machine,
 * not the real device. It answers the service directory (connector.sds) and the SOAP calls that
 * ERezeptTIConnectorMessenger makes, told apart by their SOAPAction header. Its SMC-B and HBA are
 * key pairs made at start, with certificates issued by its own CA; it signs, verifies and keeps the
 * comfort-signature state for real.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

public class Konnektor implements HttpHandler {

	static final String SMCB_HANDLE = "SMC-B-1";
	static final String HBA_HANDLE = "HBA-1";
	private static final String CONN = "http://ws.gematik.de/conn/ConnectorCommon/v5.0";

	private final KeyPair ca = StandIns.schluesselpaar("RSA", StandIns.RSA_2048);
	private final X509Certificate caZertifikat = StandIns.zertifikat("Konnektor-Stand-in CA", ca.getPublic(), null, ca.getPrivate(), "SHA256withRSA", true);
	private final KeyPair smcb = StandIns.schluesselpaar("RSA", StandIns.RSA_2048);
	public final X509Certificate smcbZertifikat = StandIns.zertifikat("Praxis Stand-in SMC-B", smcb.getPublic(), caZertifikat, ca.getPrivate(), "SHA256withRSA", false);
	private final KeyPair hba = StandIns.schluesselpaar("RSA", StandIns.RSA_2048);
	private final X509Certificate hbaZertifikat = StandIns.zertifikat("Arzt Stand-in HBA", hba.getPublic(), caZertifikat, ca.getPrivate(), "SHA256withRSA", false);

	final SSLContext tlsKontext;
	/** For tlsModus 3: the base64 server certificate, the base64 client PKCS#12 and its password. */
	public final String serverZertifikat;
	public final String clientPkcs12;
	public final String clientPasswort = Long.toHexString(StandIns.ZUFALL.nextLong());

	private final AtomicLong jobNummern = new AtomicLong();
	private volatile boolean komfortsignaturAktiv;

	Konnektor() throws Exception {
		KeyPair server = StandIns.schluesselpaar("RSA", StandIns.RSA_2048);
		X509Certificate serverZert = StandIns.zertifikat("127.0.0.1", server.getPublic(), null, server.getPrivate(), "SHA256withRSA", false,
				new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
		KeyPair client = StandIns.schluesselpaar("RSA", StandIns.RSA_2048);
		X509Certificate clientZert = StandIns.zertifikat("Primaersystem Stand-in", client.getPublic(), null, client.getPrivate(), "SHA256withRSA", false);

		char[] pw = clientPasswort.toCharArray();
		KeyStore serverKeys = KeyStore.getInstance("PKCS12");
		serverKeys.load(null, null);
		serverKeys.setKeyEntry("server", server.getPrivate(), pw, new Certificate[] { serverZert });
		KeyStore vertraut = KeyStore.getInstance("PKCS12");
		vertraut.load(null, null);
		vertraut.setCertificateEntry("client", clientZert);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(serverKeys, pw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(vertraut);
		tlsKontext = SSLContext.getInstance("TLS");
		tlsKontext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		KeyStore clientKeys = KeyStore.getInstance("PKCS12");
		clientKeys.load(null, null);
		clientKeys.setKeyEntry("client", client.getPrivate(), pw, new Certificate[] { clientZert });
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		clientKeys.store(p12, pw);
		clientPkcs12 = StandIns.base64(p12.toByteArray());
		serverZertifikat = StandIns.base64(serverZert.getEncoded());
	}

	public boolean komfortsignaturAktiv() {
		return komfortsignaturAktiv;
	}

	@Override
	public void handle(HttpExchange ex) {
		try {
			String pfad = ex.getRequestURI().getPath();
			if (pfad.equals("/connector.sds")) {
				String basis = (ex instanceof HttpsExchange ? "https" : "http") + "://127.0.0.1:" + ex.getLocalAddress().getPort();
				StandIns.antworten(ex, 200, "text/xml; charset=utf-8", sds(basis));
				return;
			}
			String action = ex.getRequestHeaders().getFirst("SOAPAction");
			if (action == null || !"POST".equals(ex.getRequestMethod())) {
				StandIns.antworten(ex, 404, "text/plain", "unbekannt: " + pfad);
				return;
			}
			action = action.replace("\"", "");
			String ns = action.substring(0, action.indexOf('#'));
			String name = action.substring(action.indexOf('#') + 1);
			boolean komfort = name.endsWith("ComfortSignature") || name.equals("GetSignatureMode");
			if (komfort != pfad.equals("/soap-api/SignatureService/7.5.5")) {
				StandIns.antworten(ex, 404, "text/plain", name + " nicht unter " + pfad);
				return;
			}
			Document anfrage = StandIns.xml(StandIns.anfrageText(ex));
			String inhalt = antwort(name, anfrage);
			if (inhalt == null) {
				StandIns.antworten(ex, 500, "text/xml; charset=utf-8", fehler("Unbekannte Operation oder Karte: " + name));
				return;
			}
			StandIns.antworten(ex, 200, "text/xml; charset=utf-8", umschlag(ns, name + "Response", "<CONN:Status><CONN:Result>OK</CONN:Result></CONN:Status>" + inhalt));
		} catch (Exception e) {
			try {
				StandIns.antworten(ex, 500, "text/xml; charset=utf-8", fehler(String.valueOf(e)));
			} catch (Exception ignored) {
				ex.close();
			}
		}
	}

	/** The part of the response after its Status, or null for an unknown operation or card. */
	private String antwort(String name, Document anfrage) throws Exception {
		String handle = StandIns.text(anfrage, "CardHandle");
		switch (name) {
		case "GetCards":
			// Both cards are returned whatever the request asks for, whereas a real Konnektor
			// returns only the inserted cards that match a requested card type.
			return "<EVT:Cards xmlns:EVT=\"http://ws.gematik.de/conn/EventService/v7.2\">" + karte(SMCB_HANDLE, "SMC-B") + karte(HBA_HANDLE, "HBA") + "</EVT:Cards>";
		case "ReadCardCertificate": {
			X509Certificate zert = SMCB_HANDLE.equals(handle) ? smcbZertifikat : HBA_HANDLE.equals(handle) ? hbaZertifikat : null;
			// Always one certificate tagged C.AUT, whichever certificate references the request
			// lists, unlike a real Konnektor, which returns the references asked for.
			return zert == null ? null : "<CERT:X509DataInfoList xmlns:CERT=\"http://ws.gematik.de/conn/CertificateService/v6.0\"><CERT:X509DataInfo><CERT:CertRef>C.AUT</CERT:CertRef><CERT:X509Data><CERT:X509Certificate>"
					+ StandIns.base64(zert.getEncoded()) + "</CERT:X509Certificate></CERT:X509Data></CERT:X509DataInfo></CERT:X509DataInfoList>";
		}
		case "ExternalAuthenticate": {
			if (!SMCB_HANDLE.equals(handle)) {
				return null;
			}
			// the hash arrives ready-made, so it is signed as it is (RSASSA-PSS over a SHA-256 hash)
			Signature pss = Signature.getInstance("RAWRSASSA-PSS", BouncyCastleProvider.PROVIDER_NAME);
			pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
			pss.initSign(smcb.getPrivate());
			pss.update(StandIns.base64(StandIns.text(anfrage, "Base64Data")));
			return "<dss:SignatureObject xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\"><dss:Base64Signature Type=\"urn:ietf:rfc:3447\">" + StandIns.base64(pss.sign())
					+ "</dss:Base64Signature></dss:SignatureObject>";
		}
		case "GetJobNumber":
			return "<SIG:JobNumber xmlns:SIG=\"http://ws.gematik.de/conn/SignatureService/v7.4\">" + String.format("DAL-%03d", jobNummern.incrementAndGet() % 1000) + "</SIG:JobNumber>";
		case "SignDocument": {
			if (!HBA_HANDLE.equals(handle)) {
				return null;
			}
			byte[] dokument = StandIns.base64(StandIns.text(anfrage, "Base64Data"));
			boolean einschliessen = !"false".equals(StandIns.text(anfrage, "IncludeEContent"));
			return "<SIG:SignResponse xmlns:SIG=\"http://ws.gematik.de/conn/SignatureService/v7.4\" RequestID=\"Doc1\"><dss:SignatureObject xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\"><dss:Base64Signature Type=\"urn:ietf:rfc:5652\">"
					+ StandIns.base64(cms(dokument, hba.getPrivate(), hbaZertifikat, einschliessen)) + "</dss:Base64Signature></dss:SignatureObject></SIG:SignResponse>";
		}
		case "VerifyDocument":
			return "<SIG:VerificationResult xmlns:SIG=\"http://ws.gematik.de/conn/SignatureService/v7.4\"><vr:HighLevelResult xmlns:vr=\"urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#\">"
					+ (cmsGueltig(StandIns.text(anfrage, "Base64Signature")) ? "VALID" : "INVALID") + "</vr:HighLevelResult></SIG:VerificationResult>";
		case "VerifyCertificate":
			return "<CERT:VerificationStatus xmlns:CERT=\"http://ws.gematik.de/conn/CertificateService/v6.0\"><CERT:VerificationResult>"
					+ (zertifikatGueltig(StandIns.text(anfrage, "X509Certificate")) ? "VALID" : "INVALID") + "</CERT:VerificationResult></CERT:VerificationStatus>";
		case "GetSignatureMode":
			return "<SIG:ComfortSignatureStatus xmlns:SIG=\"http://ws.gematik.de/conn/SignatureService/v7.5\">" + (komfortsignaturAktiv ? "ENABLED" : "DISABLED") + "</SIG:ComfortSignatureStatus>";
		case "ActivateComfortSignature":
			komfortsignaturAktiv = true;
			return "";
		case "DeactivateComfortSignature":
			komfortsignaturAktiv = false;
			return "";
		default:
			return null;
		}
	}

	static byte[] cms(byte[] dokument, PrivateKey schluessel, X509Certificate zert, boolean einschliessen) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build("SHA256withRSA", schluessel, zert));
		gen.addCertificates(new JcaCertStore(java.util.List.of(zert)));
		return gen.generate(new CMSProcessableByteArray(dokument), einschliessen).getEncoded();
	}

	/** True when every signer's signature holds and its certificate was issued by this Konnektor's CA. */
	private boolean cmsGueltig(String base64) {
		try {
			CMSSignedData cms = new CMSSignedData(StandIns.base64(base64));
			return !cms.getSignerInfos().getSigners().isEmpty() && StandIns.signaturenGueltig(cms, this::vomCa);
		} catch (Exception e) {
			return false;
		}
	}

	private boolean zertifikatGueltig(String base64) {
		try {
			return vomCa(StandIns.zertifikatAus(StandIns.base64(base64)));
		} catch (Exception e) {
			return false;
		}
	}

	private boolean vomCa(X509Certificate zert) {
		try {
			zert.checkValidity();
			zert.verify(caZertifikat.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static String karte(String handle, String typ) {
		// indented, as a Konnektor may write it: whitespace text nodes stand between the child elements
		return "\n    <CARD:Card xmlns:CARD=\"http://ws.gematik.de/conn/CardService/v8.1\">\n      <CONN:CardHandle>" + handle
				+ "</CONN:CardHandle>\n      <CARDCMN:CardType xmlns:CARDCMN=\"http://ws.gematik.de/conn/CardServiceCommon/v2.0\">" + typ + "</CARDCMN:CardType>\n    </CARD:Card>";
	}

	private static String umschlag(String ns, String element, String inhalt) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:CONN=\"" + CONN
				+ "\"><soap:Body><m:" + element + " xmlns:m=\"" + ns + "\">" + inhalt + "</m:" + element + "></soap:Body></soap:Envelope>";
	}

	private static String fehler(String text) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
				+ text.replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
	}

	private static String sds(String basis) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ConnectorServices xmlns=\"http://ws.gematik.de/conn/ServiceDirectory/v3.1\" xmlns:si=\"http://ws.gematik.de/conn/ServiceInformation/v2.0\"><si:ServiceInformation>");
		String[][] dienste = { { "AuthSignatureService", "7.4.0" }, { "CertificateService", "6.0.0" }, { "SignatureService", "7.4.0" }, { "EventService", "7.2.0" } };
		for (String[] d : dienste) {
			sb.append("<si:Service Name=\"").append(d[0]).append("\"><si:Versions><si:Version Version=\"").append(d[1])
					.append("\"><si:EndpointTLS Location=\"").append(basis).append("/soap-api/").append(d[0]).append('/').append(d[1])
					.append("\"/></si:Version></si:Versions></si:Service>");
		}
		return sb.append("</si:ServiceInformation></ConnectorServices>").toString();
	}
}
