/*
 * Wraps SOAP calls to a connector's signature, certificate and event services. Envelopes are built
 * as plain strings, posted with Apache HttpClient, and parsed back into namespace-aware DOM trees.
 * The constructor stores the connection settings, downloads the connector.sds service directory,
 * resolves four TLS endpoint URLs from it with tlsEndpointForService, and then looks up the SMC-B
 * and HBA card handles through GetCards; later calls read those fields, so construction has to
 * succeed first. Each public call builds a fresh client via getClientForConnector, whose TLS setup
 * depends on useConnector and tlsModus, checks for HTTP 200, and extracts one element's text.
 * Failures are printed to standard output and returned as false or null rather than thrown.
 */
package com.dalmeto.eRezeptServices;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One instance is bound to one mandant, client system and workplace, and every request carries
 * these three IDs in its Context element.
 */
public class ERezeptTIConnectorMessenger {

  /**
   * Location of the SignatureService 7.4.0 TLS endpoint, set by saveEndpoints and used by
   * verifyDocument, getJobnumber, signBundle and VerifyDocument; it stays null when the SDS lookup
   * fails.
   */
  private String sigEndpoint;
  /**
   * CertificateService 6.0.0 location from the SDS, used by verifyCertificate and
   * readCardCertificate.
   */
  private String certEndpoint;
  /**
   * AuthSignatureService 7.4.0 location from the SDS; within this class only externalAuthenticate
   * posts to it.
   */
  private String authSigEndpoint;
  /**
   * EventService 7.2.0 location from the SDS, posted to by both card-handle lookups, so it must be
   * set before they run.
   */
  private String eventEndpoint;
  /**
   * Base address used for the SDS download and client keystore when useConnector is false, and by
   * all three comfort-signature calls. It is read from the erezept.titus system property once,
   * when the class is loaded, so changing the property afterwards has no effect.
   */
  private static final String titusUrl = System.getProperty("erezept.titus", "https://kon-instanz2.titus.ti-dienste.de");
  
  /**
   * The three context IDs are concatenated verbatim into each envelope, so they must not contain
   * XML markup characters such as angle brackets or ampersands.
   */
  private String workplaceId;
  private String clientId;
  private String mandantId;
  /**
   * Fixed UserId sent in GetJobNumber, SignDocument and the comfort-signature requests; no
   * constructor parameter changes it.
   */
  private String userId = "3C6C0692-AC6F-4313-B119-A58023F471BE";
  /**
   * Filled by readHBACardHandle during construction and used only by signBundle; null if the
   * lookup failed, in which case string concatenation puts the text null into the CardHandle
   * element.
   */
  private String cardHandleHBA;
  /**
   * Filled by readSMCBCardHandle during construction; used by externalAuthenticate,
   * readCardCertificate and the three comfort-signature calls.
   */
  private String cardHandleSMCB;

  /**
   * false selects titusUrl and the bundled keystore; true selects the ip/port connector. It must
   * be non-null, because auto-unboxing in getSDSContents and getClientForConnector would otherwise
   * throw NullPointerException.
   */
  private Boolean useConnector;
  /**
   * 0 means plain HTTP, 3 means mutual TLS built from certificate, clientCert and clientCertPwd,
   * and any other value means HTTPS with the JVM default trust store and no client key. It must be
   * non-null whenever useConnector is true.
   */
  private Integer tlsModus;
  /**
   * Base64-encoded X.509 server certificate, read only when tlsModus is 3.
   */
  private String certificate;
  /**
   * Base64-encoded PKCS12 client keystore, read only in mode 3; clientCertPwd opens both the
   * keystore and its key entry and must then be non-null.
   */
  private String clientCert;
  private String clientCertPwd;
  
  /**
   * Host and port of the connector, used only to build the connector.sds URL; every later request
   * goes to the Location URLs read from that directory.
   */
  private String ip;
  private String port;
  
  
  /**
   * The settings are assigned before the try block because getSDSContents and both card-handle
   * reads go through getClientForConnector, which reads useConnector, tlsModus and the certificate
   * fields.
   */
  public ERezeptTIConnectorMessenger(Boolean useConnector, Integer tlsModus, String certificate, 
      String clientCert, String clientCertPwd, String ip, String port, String clientSystemID, 
      String mandantID, String workplaceID) {
    
    this.clientId = clientSystemID;
    this.mandantId = mandantID;
    this.workplaceId = workplaceID;
    
    this.useConnector = useConnector;
    this.tlsModus = tlsModus;
    this.certificate = certificate;
    this.clientCert = clientCert;
    this.clientCertPwd = clientCertPwd;
    
    this.ip = ip;
    this.port = port;
    
    // The order is fixed: endpoints must be saved before the handle lookups, which post to
    // eventEndpoint. The first exception skips all remaining steps, leaving later fields null, and
    // is only printed, so a constructed instance can still be unusable.
    try {
      String response = getSDSContents();
      saveEndpoints(response);
      cardHandleSMCB = readSMCBCardHandle();
      cardHandleHBA = readHBACardHandle();
    } catch (Exception e) {
      System.out.println("Das Auslesen der SDS schlug fehl!" + e.getLocalizedMessage());
    }
  }

  
  /**
   * Asks the SignatureService to verify a Base64 CMS signature (Type urn:ietf:rfc:5652) at the
   * current time. It returns true only when the HTTP status is 200, the first Result element reads
   * exactly OK, and there is exactly one HighLevelResult whose text is exactly VALID. Every other
   * outcome, including exceptions, ends in false, so false does not separate an invalid signature
   * from a failed call.
   */
  public boolean verifyDocument(String base64SignedDocument) {
    
    try {
      
      CloseableHttpClient client = getClientForConnector();
      HttpPost request = new HttpPost(sigEndpoint);
      request.addHeader("User-Agent", "wsdl2objc");
      request.addHeader("SOAPAction", "http://ws.gematik.de/conn/SignatureService/v7.4#VerifyDocument");
      request.addHeader("Content-Type", "text/xml;charset=utf-8");
      
      // The Document element is left empty, so the signed content has to travel inside the passed
      // CMS structure; the report options ask for verifier, certificate and revocation values,
      // while IncludeRevocationInfo is false.
      String body = "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:ZSTI_CertificateService=\"http://ws.gematik.de/conn/CertificateService/WSDL/v6.0\" xmlns:ZSTI_SIG=\"http://ws.gematik.de/conn/SignatureService/v7.4\" xmlns:ZSTI_SignatureService=\"http://ws.gematik.de/conn/SignatureService/WSDL/v7.4\" xmlns:ZSTI_CERT=\"http://ws.gematik.de/conn/CertificateService/v6.0\" xmlns:ZSTI_GERROR=\"http://ws.gematik.de/tel/error/v2.0\" xmlns:ZSTI_CONN=\"http://ws.gematik.de/conn/ConnectorCommon/v5.0\" xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:vr=\"urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#\" xmlns:xades=\"http://uri.etsi.org/01903/v1.3.2#\" xmlns:tsl=\"http://uri.etsi.org/02231/v2#\" xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" xmlns:sam12=\"urn:oasis:names:tc:SAML:2.0:assertion\" xmlns:xml=\"http://www.w3.org/XML/1998/namespace\" xmlns:sp=\"urn:oasis:names:tc:dss-x:1.0:profiles:SignaturePolicy:schema#\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" xmlns:ZSTI_CERTCMN=\"http://ws.gematik.de/conn/CertificateServiceCommon/v2.0\" xmlns:ZSTI_CCTX=\"http://ws.gematik.de/conn/ConnectorContext/v2.0\" xsl:version=\"1.0\"> <soap:Body><ZSTI_SIG:VerifyDocument><ZSTI_CCTX:Context><ZSTI_CONN:MandantId>"+ this.mandantId +"</ZSTI_CONN:MandantId><ZSTI_CONN:ClientSystemId>"+ this.clientId +"</ZSTI_CONN:ClientSystemId><ZSTI_CONN:WorkplaceId>"+ this.workplaceId +"</ZSTI_CONN:WorkplaceId></ZSTI_CCTX:Context><ZSTI_SIG:TvMode>NONE</ZSTI_SIG:TvMode><ZSTI_SIG:OptionalInputs><ZSTI_SIG:UseVerificationTime><dss:CurrentTime/></ZSTI_SIG:UseVerificationTime><vr:ReturnVerificationReport><vr:IncludeVerifier>true</vr:IncludeVerifier><vr:IncludeCertificateValues>true</vr:IncludeCertificateValues><vr:IncludeRevocationValues>true</vr:IncludeRevocationValues><vr:ExpandBinaryValues>false</vr:ExpandBinaryValues></vr:ReturnVerificationReport></ZSTI_SIG:OptionalInputs><ZSTI_SIG:Document></ZSTI_SIG:Document><dss:SignatureObject><dss:Base64Signature Type=\"urn:ietf:rfc:5652\">"+ base64SignedDocument +"</dss:Base64Signature></dss:SignatureObject><ZSTI_SIG:IncludeRevocationInfo>false</ZSTI_SIG:IncludeRevocationInfo></ZSTI_SIG:VerifyDocument></soap:Body></soap:Envelope>";

      request.setEntity(new StringEntity(body));
      
      CloseableHttpResponse response = client.execute(request);
      if (response.getStatusLine().getStatusCode() == 200) {

        String result = IOUtils.toString(response.getEntity().getContent());
        Document doc = convertStringToXMLDocument(result);
        // The wildcard namespace matches any element with local name Result in document order, and
        // item(0) is the first one wherever it sits. contentEquals is an exact comparison, so
        // surrounding whitespace or different case counts as not OK.
        NodeList statuslist = doc.getElementsByTagNameNS("*", "Result");
        if (statuslist.getLength() > 0) {
          if (statuslist.item(0).getTextContent().contentEquals("OK")) {
            NodeList nlist = doc.getElementsByTagNameNS("*", "HighLevelResult");
            // Exactly one HighLevelResult is required; none or several fall through to the false
            // at the end of the method.
            if (nlist.getLength() == 1) {
              // The client is closed here because the early return skips the shared close further
              // down.
              client.close();
              return nlist.item(0).getTextContent().contentEquals("VALID");
            }
          } else {
            System.out.println("Status nicht OK!");
            System.out.println(result);
          }
        }

      } else {
        System.out.println(response.getStatusLine().getReasonPhrase());

      }
      client.close();
    } catch (Exception e) {
      System.out.println("Fehler bei dem VerifyDocument-Aufruf: " + e.getLocalizedMessage());
    }

    return false;
  }
  
  /**
   * Asks the CertificateService to check a Base64 X.509 certificate at the moment of the call. It
   * returns true only for HTTP 200, a first Result of exactly OK, and exactly one
   * VerificationResult whose text is exactly VALID; any other outcome or exception yields false.
   */
  public boolean verifyCertificate(String base64certificate) {
    
    try {
      CloseableHttpClient client = getClientForConnector();
      HttpPost request = new HttpPost(certEndpoint);
      request.addHeader("User-Agent", "wsdl2objc");
      request.addHeader("SOAPAction", "http://ws.gematik.de/conn/CertificateService/v6.0#VerifyCertificate");
      request.addHeader("Content-Type", "text/xml;charset=utf-8");
      
      // VerificationTime comes from Joda DateTime.toString(), an ISO 8601 value with milliseconds
      // and the JVM's local offset, for example ending in +01:00 when the default zone is one hour
      // ahead of UTC.
      String body = "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:ZSTI_CertificateService=\"http://ws.gematik.de/conn/CertificateService/WSDL/v6.0\" xmlns:ZSTI_CERT=\"http://ws.gematik.de/conn/CertificateService/v6.0\" xmlns:ZSTI_GERROR=\"http://ws.gematik.de/tel/error/v2.0\" xmlns:ZSTI_CONN=\"http://ws.gematik.de/conn/ConnectorCommon/v5.0\" xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" xmlns:ZSTI_CERTCMN=\"http://ws.gematik.de/conn/CertificateServiceCommon/v2.0\" xmlns:ZSTI_CCTX=\"http://ws.gematik.de/conn/ConnectorContext/v2.0\" xsl:version=\"1.0\"> <soap:Body><ZSTI_CERT:VerifyCertificate><ZSTI_CCTX:Context><ZSTI_CONN:MandantId>"+ this.mandantId +"</ZSTI_CONN:MandantId><ZSTI_CONN:ClientSystemId>"+ this.clientId +"</ZSTI_CONN:ClientSystemId><ZSTI_CONN:WorkplaceId>"+ this.workplaceId +"</ZSTI_CONN:WorkplaceId></ZSTI_CCTX:Context><ZSTI_CERTCMN:X509Certificate>"+ base64certificate +"</ZSTI_CERTCMN:X509Certificate><ZSTI_CERT:VerificationTime>"+ new DateTime().toString() + "</ZSTI_CERT:VerificationTime></ZSTI_CERT:VerifyCertificate></soap:Body></soap:Envelope>";
      
      request.setEntity(new StringEntity(body));
      
      CloseableHttpResponse response = client.execute(request);
      if (response.getStatusLine().getStatusCode() == 200) {

        String result = IOUtils.toString(response.getEntity().getContent());
        Document doc = convertStringToXMLDocument(result);
        NodeList statuslist = doc.getElementsByTagNameNS("*", "Result");
        if (statuslist.getLength() > 0) {
          if (statuslist.item(0).getTextContent().contentEquals("OK")) {
            NodeList nlist = doc.getElementsByTagNameNS("*", "VerificationResult");
            if (nlist.getLength() == 1) {
              client.close();
              return nlist.item(0).getTextContent().contentEquals("VALID");
            }
          } else {
            System.out.println("Status nicht OK!");
            System.out.println(result);
          }
        }

      } else {
        // For non-200 answers both the reason phrase and the response body are printed before
        // falling through to false.
        System.out.println(response.getStatusLine().getReasonPhrase());
        HttpEntity entity= response.getEntity();
        System.out.println(EntityUtils.toString(entity));
      }
      client.close();
    } catch (Exception e) {
      System.out.println("Fehler bei dem VerifyCertificate-Aufruf: " + e.getLocalizedMessage());
    }

    return false;
  }
  
  /**
   * Has the SMC-B card sign a hash through ExternalAuthenticate on the AuthSignatureService
   * endpoint and returns the Base64Signature text exactly as received, or null on any failure. The
   * argument must already be Base64; it is placed into Base64Data unchanged, without re-encoding.
   */
  public String externalAuthenticate(String tokenHashAsBase64) {
    
    
    try {
      CloseableHttpClient client = getClientForConnector();
      HttpPost request = new HttpPost(authSigEndpoint);
      request.addHeader("User-Agent", "wsdl2objc");
      request.addHeader("SOAPAction", "http://ws.gematik.de/conn/SignatureService/v7.4#ExternalAuthenticate");
      request.addHeader("Content-Type", "text/xml;charset=utf-8");

      String body = "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:ZSTI_CertificateService=\"http://ws.gematik.de/conn/CertificateService/WSDL/v6.0\" xmlns:ZSTI_SIG=\"http://ws.gematik.de/conn/SignatureService/v7.4\" xmlns:ZSTI_SignatureService=\"http://ws.gematik.de/conn/SignatureService/WSDL/v7.4\" xmlns:ZSTI_CERT=\"http://ws.gematik.de/conn/CertificateService/v6.0\" xmlns:ZSTI_GERROR=\"http://ws.gematik.de/tel/error/v2.0\" xmlns:ZSTI_CONN=\"http://ws.gematik.de/conn/ConnectorCommon/v5.0\" xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:vr=\"urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#\" xmlns:xades=\"http://uri.etsi.org/01903/v1.3.2#\" xmlns:tsl=\"http://uri.etsi.org/02231/v2#\" xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" xmlns:sam12=\"urn:oasis:names:tc:SAML:2.0:assertion\" xmlns:xml=\"http://www.w3.org/XML/1998/namespace\" xmlns:sp=\"urn:oasis:names:tc:dss-x:1.0:profiles:SignaturePolicy:schema#\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" xmlns:ZSTI_CERTCMN=\"http://ws.gematik.de/conn/CertificateServiceCommon/v2.0\" xmlns:ZSTI_CCTX=\"http://ws.gematik.de/conn/ConnectorContext/v2.0\" xsl:version=\"1.0\"> <soap:Body><ZSTI_SIG:ExternalAuthenticate><ZSTI_CONN:CardHandle>" + this.cardHandleSMCB +"</ZSTI_CONN:CardHandle><ZSTI_CCTX:Context><ZSTI_CONN:MandantId>"+ this.mandantId +"</ZSTI_CONN:MandantId><ZSTI_CONN:ClientSystemId>"+ this.clientId +"</ZSTI_CONN:ClientSystemId><ZSTI_CONN:WorkplaceId>"+ this.workplaceId +"</ZSTI_CONN:WorkplaceId></ZSTI_CCTX:Context><ZSTI_SIG:BinaryString><dss:Base64Data MimeType=\"application/octet-stream\">"+ tokenHashAsBase64 +"</dss:Base64Data></ZSTI_SIG:BinaryString></ZSTI_SIG:ExternalAuthenticate></soap:Body></soap:Envelope>";
      request.setEntity(new StringEntity(body));
      
      CloseableHttpResponse response = client.execute(request);
      if (response.getStatusLine().getStatusCode() == 200) {

        String result = IOUtils.toString(response.getEntity().getContent());
        Document doc = convertStringToXMLDocument(result);
        NodeList statuslist = doc.getElementsByTagNameNS("*", "Result");
        if (statuslist.getLength() > 0) {
          if (statuslist.item(0).getTextContent().contentEquals("OK")) {
            NodeList nlist = doc.getElementsByTagNameNS("*", "Base64Signature");
            // Exactly one Base64Signature element is required; a response with none or several
            // returns null.
            if (nlist.getLength() == 1) {
              client.close();
              return nlist.item(0).getTextContent();
            }
          } else {
            System.out.println("Status nicht OK!");
            System.out.println(result);
          }
        }

      } else {
        // The body is printed only when an entity with content exists, so error responses without
        // a body do not throw here.
        if (response.getEntity() != null && response.getEntity().getContent() != null) {
          String result = IOUtils.toString(response.getEntity().getContent());
          System.out.println(result);
        }
        System.out.println("Http-Fehler " + response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());

      }

      client.close();

    } catch (Exception e) {
      System.out.println("Fehler bei dem ExternalAuthenticate-Aufruf: " + e.getLocalizedMessage());
    }
    return null;
  }
  
  
  /**
   * Reads the C.AUT certificate of the SMC-B card and returns the Base64 text of the single
   * X509Certificate element in the response. Zero or several such elements, a Result other than
   * OK, a non-200 status or an exception all give null.
   */
  public String readCardCertificate() {
    try {
  	CloseableHttpClient client = getClientForConnector();
		HttpPost request = new HttpPost(certEndpoint);
		request.addHeader("User-Agent", "wsdl2objc");
		request.addHeader("SOAPAction","http://ws.gematik.de/conn/CertificateService/v6.0#ReadCardCertificate");
		request.addHeader("Content-Type", "text/xml;charset=utf-8");
		
		String body  = "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:ZSTI_CertificateService=\"http://ws.gematik.de/conn/CertificateService/WSDL/v6.0\" xmlns:ZSTI_SIG=\"http://ws.gematik.de/conn/SignatureService/v7.4\" xmlns:ZSTI_SignatureService=\"http://ws.gematik.de/conn/SignatureService/WSDL/v7.4\" xmlns:ZSTI_CERT=\"http://ws.gematik.de/conn/CertificateService/v6.0\" xmlns:ZSTI_GERROR=\"http://ws.gematik.de/tel/error/v2.0\" xmlns:ZSTI_CONN=\"http://ws.gematik.de/conn/ConnectorCommon/v5.0\" xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:vr=\"urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#\" xmlns:xades=\"http://uri.etsi.org/01903/v1.3.2#\" xmlns:tsl=\"http://uri.etsi.org/02231/v2#\" xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" xmlns:sam12=\"urn:oasis:names:tc:SAML:2.0:assertion\" xmlns:xml=\"http://www.w3.org/XML/1998/namespace\" xmlns:sp=\"urn:oasis:names:tc:dss-x:1.0:profiles:SignaturePolicy:schema#\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" xmlns:ZSTI_CERTCMN=\"http://ws.gematik.de/conn/CertificateServiceCommon/v2.0\" xmlns:ZSTI_CCTX=\"http://ws.gematik.de/conn/ConnectorContext/v2.0\" xsl:version=\"1.0\"> <soap:Body><ZSTI_CERT:ReadCardCertificate><ZSTI_CONN:CardHandle>"+ this.cardHandleSMCB +"</ZSTI_CONN:CardHandle><ZSTI_CCTX:Context><ZSTI_CONN:MandantId>"+ this.mandantId +"</ZSTI_CONN:MandantId><ZSTI_CONN:ClientSystemId>"+ this.clientId +"</ZSTI_CONN:ClientSystemId><ZSTI_CONN:WorkplaceId>"+ this.workplaceId +"</ZSTI_CONN:WorkplaceId></ZSTI_CCTX:Context><ZSTI_CERT:CertRefList><ZSTI_CERT:CertRef>C.AUT</ZSTI_CERT:CertRef></ZSTI_CERT:CertRefList></ZSTI_CERT:ReadCardCertificate></soap:Body></soap:Envelope>";
	
		request.setEntity(new StringEntity(body));

		CloseableHttpResponse response = client.execute(request);
		if(response.getStatusLine().getStatusCode() == 200){
			
			String result = IOUtils.toString(response.getEntity().getContent());
			Document doc = convertStringToXMLDocument(result);
			NodeList statuslist = doc.getElementsByTagNameNS("*","Result");
			if(statuslist.getLength() > 0) {
				if(statuslist.item(0).getTextContent().contentEquals("OK")) {
					NodeList nlist = doc.getElementsByTagNameNS("*","X509Certificate");
					if(nlist.getLength() == 1) {
						// Both client and response are closed before returning, since the shared
						// close below is skipped on this path.
						client.close();
						response.close();
						return nlist.item(0).getTextContent();
					}
				}else {
					System.out.println("Status nicht OK!");
					System.out.println(result);
				}
			}
			
		}else {
			System.out.println("Http-Fehler "+response.getStatusLine().getStatusCode()+": " +response.getStatusLine().getReasonPhrase() );
			// The error body is read and printed; an exception here ends in the catch block and
			// the method returns null.
			System.out.println(IOUtils.toString(response.getEntity().getContent()));
		}
		
		client.close();
    }catch(Exception e) {
      System.out.println("Fehler bei dem ReadCardCertificate-Aufruf: " + e.getLocalizedMessage());
    }
    return null;
  }
  
  /**
   * Sends GetCards with mandant-wide set to false (readHBACardHandle sends true) and returns the
   * CardHandle of the first Card whose CardType is exactly SMC-B, or null when none matches or the
   * call fails. The raw response is printed before parsing.
   */
  public String readSMCBCardHandle() {
    try {
      CloseableHttpClient client = getClientForConnector();
      HttpPost request = new HttpPost(eventEndpoint);

      request.addHeader("User-Agent", "wsdl2objc");
      request.addHeader("SOAPAction", "http://ws.gematik.de/conn/EventService/v7.2#GetCards");
      request.addHeader("Content-Type", "text/xml;charset=utf-8");

      String body = "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:ZSTI_EventService=\"http://ws.gematik.de/conn/EventService/WSDL/v7.2\" xmlns:ZSTI_EVT=\"http://ws.gematik.de/conn/EventService/v7.2\" xmlns:ZSTI_CONN=\"http://ws.gematik.de/conn/ConnectorCommon/v5.0\" xmlns:ZSTI_GERROR=\"http://ws.gematik.de/tel/error/v2.0\" xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" xmlns:ZSTI_CCTX=\"http://ws.gematik.de/conn/ConnectorContext/v2.0\" xmlns:ZSTI_CARD=\"http://ws.gematik.de/conn/CardService/v8.1\" xmlns:ZSTI_CARDCMN=\"http://ws.gematik.de/conn/CardServiceCommon/v2.0\" xmlns:ZSTI_PI=\"http://ws.gematik.de/int/version/ProductInformation/v1.1\" xmlns:ZSTI_CTI=\"http://ws.gematik.de/conn/CardTerminalInfo/v8.0\" xmlns:ZSTI_HSM=\"http://ws.gematik.de/conn/HsmInfo/v8.0\" xsl:version=\"1.0\"><soap:Body><ZSTI_EVT:GetCards mandant-wide=\"false\"><ZSTI_CCTX:Context><ZSTI_CONN:MandantId>"+ this.mandantId +"</ZSTI_CONN:MandantId><ZSTI_CONN:ClientSystemId>"+ this.clientId +"</ZSTI_CONN:ClientSystemId><ZSTI_CONN:WorkplaceId>"+ this.workplaceId +"</ZSTI_CONN:WorkplaceId></ZSTI_CCTX:Context></ZSTI_EVT:GetCards></soap:Body></soap:Envelope>";

      request.setEntity(new StringEntity(body));

      CloseableHttpResponse response = client.execute(request);
      if (response.getStatusLine().getStatusCode() == 200) {

        String result = IOUtils.toString(response.getEntity().getContent());
        System.out.println(result);
        Document doc = convertStringToXMLDocument(result);
        NodeList statuslist = doc.getElementsByTagNameNS("*", "Result");
        if (statuslist.getLength() > 0) {
          if (statuslist.item(0).getTextContent().contentEquals("OK")) {
            // Matching is on the exact local name Card, so an enclosing list element with another
            // name is not returned; only each match's direct children are inspected.
            NodeList nlist = doc.getElementsByTagNameNS("*", "Card");
            for (int i = 0; i < nlist.getLength(); i++) {
              NodeList children = nlist.item(i).getChildNodes();
              // getChildNodes includes whitespace text nodes, so a pretty-printed Card has more
              // children than elements; cards with fewer than two child nodes are skipped.
              if (children.getLength() >= 2) {
                // usual layout: CardHandle first, CardType second
                Node tmp = children.item(1);
                // Text nodes have a null local name, so the fast path only applies when item(1) is
                // itself the CardType element. A card in that layout with a different type is
                // skipped through continue without running the full scan below.
                if ("CardType".equals(tmp.getLocalName())) {
                  if (!tmp.getTextContent().contentEquals("SMC-B")) {
                    continue;
                  }
                  // If item(0) is not a CardHandle element, control falls through to the full scan
                  // of this card's children.
                  tmp = children.item(0);
                  if ("CardHandle".equals(tmp.getLocalName())) {
                    return tmp.getTextContent();
                  }
                }
                // otherwise search all child elements
                for (int j = 0; j < children.getLength(); j++) {
                  if ("CardType".equals(children.item(j).getLocalName())) {
                    if (children.item(j).getTextContent().contentEquals("SMC-B")) {
                      for (int k = 0; k < children.getLength(); k++) {
                        if ("CardHandle".equals(children.item(k).getLocalName())) {
                          return children.item(k).getTextContent();
                        }
                      }
                    }
                  }

                }
              }

            }
          } else {
            System.out.println("Status nicht OK!");
            System.out.println(result);
          }
        }

      } else {
        System.out.println("Http-Fehler " + response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());
      }

      client.close();

    } catch (Exception e) {
      System.out.println("Fehler bei dem readSMCBCardHandle-Aufruf: " + e.getLocalizedMessage());
    }
    return null;
  }

  
  /**
   * Same search as readSMCBCardHandle but matching CardType HBA exactly, with mandant-wide set to
   * true and without printing the raw response; returns the first matching CardHandle or null.
   */
  public String readHBACardHandle() {
    try {
      CloseableHttpClient client = getClientForConnector();
      HttpPost request = new HttpPost(eventEndpoint);

      request.addHeader("User-Agent", "wsdl2objc");
      request.addHeader("SOAPAction", "http://ws.gematik.de/conn/EventService/v7.2#GetCards");
      request.addHeader("Content-Type", "text/xml;charset=utf-8");
      
      String body = "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:ZSTI_EventService=\"http://ws.gematik.de/conn/EventService/WSDL/v7.2\" xmlns:ZSTI_EVT=\"http://ws.gematik.de/conn/EventService/v7.2\" xmlns:ZSTI_CONN=\"http://ws.gematik.de/conn/ConnectorCommon/v5.0\" xmlns:ZSTI_GERROR=\"http://ws.gematik.de/tel/error/v2.0\" xmlns:dss=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" xmlns:ZSTI_CCTX=\"http://ws.gematik.de/conn/ConnectorContext/v2.0\" xmlns:ZSTI_CARD=\"http://ws.gematik.de/conn/CardService/v8.1\" xmlns:ZSTI_CARDCMN=\"http://ws.gematik.de/conn/CardServiceCommon/v2.0\" xmlns:ZSTI_PI=\"http://ws.gematik.de/int/version/ProductInformation/v1.1\" xmlns:ZSTI_CTI=\"http://ws.gematik.de/conn/CardTerminalInfo/v8.0\" xmlns:ZSTI_HSM=\"http://ws.gematik.de/conn/HsmInfo/v8.0\" xsl:version=\"1.0\"><soap:Body><ZSTI_EVT:GetCards mandant-wide=\"true\"><ZSTI_CCTX:Context><ZSTI_CONN:MandantId>"+ this.mandantId +"</ZSTI_CONN:MandantId><ZSTI_CONN:ClientSystemId>"+ this.clientId +"</ZSTI_CONN:ClientSystemId><ZSTI_CONN:WorkplaceId>"+ this.workplaceId +"</ZSTI_CONN:WorkplaceId></ZSTI_CCTX:Context></ZSTI_EVT:GetCards></soap:Body></soap:Envelope>";


      request.setEntity(new StringEntity(body));

      CloseableHttpResponse response = client.execute(request);
      if (response.getStatusLine().getStatusCode() == 200) {

        String result = IOUtils.toString(response.getEntity().getContent());
        Document doc = convertStringToXMLDocument(result);
        NodeList statuslist = doc.getElementsByTagNameNS("*", "Result");
        if (statuslist.getLength() > 0) {
          if (statuslist.item(0).getTextContent().contentEquals("OK")) {
            NodeList nlist = doc.getElementsByTagNameNS("*", "Card");
            for (int i = 0; i < nlist.getLength(); i++) {
              NodeList children = nlist.item(i).getChildNodes();
              if (children.getLength() >= 2) {
                // usual layout: CardHandle first, CardType second
                Node tmp = children.item(1);
                if ("CardType".equals(tmp.getLocalName())) {
                  // A card in the fast layout whose type is not HBA is skipped through continue,
                  // without running the full scan.
                  if (!tmp.getTextContent().contentEquals("HBA")) {
                    continue;
                  }
                  tmp = children.item(0);
                  if ("CardHandle".equals(tmp.getLocalName())) {
                    return tmp.getTextContent();
                  }
                }
                // otherwise search all child elements
                for (int j = 0; j < children.getLength(); j++) {
                  if ("CardType".equals(children.item(j).getLocalName())) {
                    if (children.item(j).getTextContent().contentEquals("HBA")) {
                      for (int k = 0; k < children.getLength(); k++) {
                        if ("CardHandle".equals(children.item(k).getLocalName())) {
                          return children.item(k).getTextContent();
                        }
                      }
                    }
                  }

                }
              }

            }
          } else {
            System.out.println("Status nicht OK!");
            System.out.println(result);
          }
        }

      } else {
        System.out.println("Http-Fehler " + response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());
      }

      client.close();

    } catch (Exception e) {
      System.out.println("Fehler bei dem readSMCBCardHandle-Aufruf: " + e.getLocalizedMessage());
    }
    return null;
  }
  
  /**
   * Requests a job number from the SignatureService for use in SignDocument. Unlike the other
   * calls it does not check any Result element: it returns the text of the JobNumber element when
   * exactly one exists, and null otherwise.
   */
  public String getJobnumber() {
    
    try {
      CloseableHttpClient client = getClientForConnector();
      HttpPost request = new HttpPost(sigEndpoint);

      request.addHeader("User-Agent", "wsdl2objc");
      request.addHeader("SOAPAction", "http://ws.gematik.de/conn/SignatureService/v7.4#GetJobNumber");
      request.addHeader("Content-Type", "text/xml;charset=utf-8");

      // This envelope binds m0 to ConnectorCommon and m1 to ConnectorContext, and it includes
      // UserId in the Context; VerifyDocument(String) binds these prefixes the other way round.
      String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:m0=\"http://ws.gematik.de/conn/ConnectorCommon/v5.0\" xmlns:m1=\"http://ws.gematik.de/conn/ConnectorContext/v2.0\" xmlns:m2=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:m3=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:m4=\"urn:oasis:names:tc:dss-x:1.0:profiles:SignaturePolicy:schema#\">\n"
          + "  <SOAP-ENV:Body>\n" + "    <m:GetJobNumber xmlns:m=\"http://ws.gematik.de/conn/SignatureService/v7.4\">\n" + "      <m1:Context>\n"
          + "        <m0:MandantId>"+ this.mandantId +"</m0:MandantId>\n" + "        <m0:ClientSystemId>"+ this.clientId +"</m0:ClientSystemId>\n"
          + "        <m0:WorkplaceId>"+ this.workplaceId +"</m0:WorkplaceId>\n" + "        <m0:UserId>"+ this.userId +"</m0:UserId>\n" + "      </m1:Context>\n" + "    </m:GetJobNumber>\n"
          + "  </SOAP-ENV:Body>\n" + "</SOAP-ENV:Envelope>";

      request.setEntity(new StringEntity(body));

      CloseableHttpResponse response = client.execute(request);
      if (response.getStatusLine().getStatusCode() == 200) {

        String result = IOUtils.toString(response.getEntity().getContent());
        Document doc = convertStringToXMLDocument(result);
        NodeList nlist = doc.getElementsByTagNameNS("*", "JobNumber");
        if (nlist.getLength() == 1) {
          client.close();
          response.close();
          return nlist.item(0).getTextContent();
        }

      } else {
        System.out.println("Http-Fehler " + response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());
        System.out.println(IOUtils.toString(response.getEntity().getContent()));
      }

      client.close();

    } catch (Exception e) {
      System.out.println("Fehler bei dem getJobnumber-Aufruf: " + e.getLocalizedMessage());
    }
    return null;
  }

  
  /**
   * Signs a text bundle with the HBA card as a CMS signature and returns the Base64Signature text
   * from the response, or null on any failure. It first Base64-encodes the bundle, then fetches a
   * job number, then posts SignDocument; the job number request uses its own client.
   */
  public String signBundle(String bundle) {
    
    try {
      
      // The bundle's UTF-8 bytes are Base64-encoded: for example "abc" becomes the bytes 61 62 63
      // and then YWJj.
      String base64encodedBundle = new String(Base64.getEncoder().encode(bundle.getBytes(StandardCharsets.UTF_8)));
      // If getJobnumber fails it returns null, and concatenation then sends the literal text null
      // inside JobNumber.
      String jobnumber = this.getJobnumber();
      
      CloseableHttpClient client = getClientForConnector();
      HttpPost request = new HttpPost(sigEndpoint);

      request.addHeader("User-Agent", "wsdl2objc");
      request.addHeader("SOAPAction", "http://ws.gematik.de/conn/SignatureService/v7.4#SignDocument");
      request.addHeader("Content-Type", "text/xml;charset=utf-8");

      // SignatureType urn:ietf:rfc:5652 requests CMS, and IncludeEContent true asks for the bundle
      // to be embedded in the signature; the tab and spaces after the Base64 text are part of the
      // Base64Data content sent.
      String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
          + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:m0=\"http://ws.gematik.de/conn/ConnectorCommon/v5.0\" xmlns:m1=\"http://ws.gematik.de/conn/ConnectorContext/v2.0\" xmlns:m2=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:m3=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:m4=\"urn:oasis:names:tc:dss-x:1.0:profiles:SignaturePolicy:schema#\">\n"
          + "  <SOAP-ENV:Body>\n" + "    <m:SignDocument xmlns:m=\"http://ws.gematik.de/conn/SignatureService/v7.4\">\n" + "      <m0:CardHandle>"+ this.cardHandleHBA +"</m0:CardHandle>\n"
          + "      <m1:Context>\n" + "        <m0:MandantId>"+ this.mandantId +"</m0:MandantId>\n" + "        <m0:ClientSystemId>"+ this.clientId +"</m0:ClientSystemId>\n"
          + "        <m0:WorkplaceId>"+ this.workplaceId + "</m0:WorkplaceId>\n" + "        <m0:UserId>"+ this.userId + "</m0:UserId>\n" + "      </m1:Context>\n"
          + "      <m:TvMode>NONE</m:TvMode>\n" + "      <m:JobNumber>"+ jobnumber +"</m:JobNumber>\n" + "      <m:SignRequest RequestID=\"Doc1\">\n" + "        <m:OptionalInputs>\n"
          + "          <m2:SignatureType>urn:ietf:rfc:5652</m2:SignatureType> \n" + "          <m:IncludeEContent>true</m:IncludeEContent> \n" + "        </m:OptionalInputs>\n"
          + "        <m:Document ID=\"CMS-Doc1\" ShortText=\"a CMSDocument2sign\"> \n" + "          <m2:Base64Data MimeType=\"text/plain; charset=utf-8\">" + base64encodedBundle
          + "\t\t   </m2:Base64Data>\n" + "        </m:Document>\n" + "        <m:IncludeRevocationInfo>true</m:IncludeRevocationInfo> \n" + "      </m:SignRequest>\n" + "    </m:SignDocument>\n"
          + "  </SOAP-ENV:Body>\n" + "</SOAP-ENV:Envelope>";

      request.setEntity(new StringEntity(body));

      CloseableHttpResponse response = client.execute(request);
      if (response.getStatusLine().getStatusCode() == 200) {

        String result = IOUtils.toString(response.getEntity().getContent());
        Document doc = convertStringToXMLDocument(result);
        NodeList statuslist = doc.getElementsByTagNameNS("*", "Result");
        if (statuslist.getLength() > 0) {
          if (statuslist.item(0).getTextContent().contentEquals("OK")) {
            NodeList nlist = doc.getElementsByTagNameNS("*", "Base64Signature");
            // Exactly one Base64Signature must be present; none or several lead to the null at the
            // end.
            if (nlist.getLength() == 1) {
              client.close();
              response.close();
              return nlist.item(0).getTextContent();
            }
          } else {
            System.out.println("Status nicht OK!");
            System.out.println(result);
          }
        }

      } else {
        System.out.println("Http-Fehler " + response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());
        System.out.println(IOUtils.toString(response.getEntity().getContent()));
      }

      client.close();

    } catch (Exception e) {
      System.out.println("Fehler bei dem signBundle-Aufruf: " + e.getLocalizedMessage());
    }

    return null;
  }
  
  /**
   * Queries GetSignatureMode (SignatureService v7.5) for the SMC-B handle at titusUrl's fixed
   * path, independent of useConnector and the SDS endpoints; printing sigEndpoint only logs it.
   * Returns the first Result element's text unchecked, or null on any failure.
   */
  public String readKomfortSignaturStatus() {
    
    try {
      
      CloseableHttpClient client = getClientForConnector();
      System.out.println(sigEndpoint);
      HttpPost request = new HttpPost(titusUrl + "/soap-api/SignatureService/7.5.5");

      request.addHeader("User-Agent", "wsdl2objc");
      request.addHeader("SOAPAction", "http://ws.gematik.de/conn/SignatureService/v7.5#GetSignatureMode");
      request.addHeader("Content-Type", "text/xml;charset=utf-8");

      String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
          + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:m0=\"http://ws.gematik.de/conn/ConnectorCommon/v5.0\" xmlns:m1=\"http://ws.gematik.de/conn/ConnectorContext/v2.0\" xmlns:m2=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:m3=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:m4=\"urn:oasis:names:tc:dss-x:1.0:profiles:SignaturePolicy:schema#\">\n"
          + "  <SOAP-ENV:Body>\n" + "    <m:GetSignatureMode xmlns:m=\"http://ws.gematik.de/conn/SignatureService/v7.5\">\n" + "      <m0:CardHandle>"+ this.cardHandleSMCB +"</m0:CardHandle>\n"
          + "      <m1:Context>\n" + "        <m0:MandantId>"+ this.mandantId +"</m0:MandantId>\n" + "        <m0:ClientSystemId>"+ this.clientId +"</m0:ClientSystemId>\n"
          + "        <m0:WorkplaceId>"+ this.workplaceId +"</m0:WorkplaceId>\n" + "        <m0:UserId>"+ this.userId +"</m0:UserId>\n" + "      </m1:Context>\n"
          + "    </m:GetSignatureMode>\n" + "  </SOAP-ENV:Body>\n" + "</SOAP-ENV:Envelope>";

      request.setEntity(new StringEntity(body));

      CloseableHttpResponse response = client.execute(request);
      if (response.getStatusLine().getStatusCode() == 200) {

        String result = IOUtils.toString(response.getEntity().getContent());
        System.out.println(result);
        
        Document doc = convertStringToXMLDocument(result);
        client.close();
        // If the response has no Result element, item(0) is null and getTextContent throws
        // NullPointerException, which the catch below turns into a null return.
        return doc.getElementsByTagNameNS("*", "Result").item(0).getTextContent();

      } else {
        System.out.println("Http-Fehler " + response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());
        System.out.println(IOUtils.toString(response.getEntity().getContent()));
      }

      client.close();

    } catch (Exception e) {
      System.out.println("Fehler bei dem readKomfortSignaturStatus-Aufruf: " + e.getLocalizedMessage());
    }

    return null;
  }
  
  /**
   * Sends ActivateComfortSignature for the SMC-B handle to titusUrl's fixed v7.5 path and returns
   * the first Result element's text without interpreting it; null on a non-200 status, a missing
   * Result or any exception.
   */
  public String activateKomfortSignatur() {
    
    try {
      
      CloseableHttpClient client = getClientForConnector();
      System.out.println(sigEndpoint);
      HttpPost request = new HttpPost(titusUrl + "/soap-api/SignatureService/7.5.5");

      request.addHeader("User-Agent", "wsdl2objc");
      request.addHeader("SOAPAction", "http://ws.gematik.de/conn/SignatureService/v7.5#ActivateComfortSignature");
      request.addHeader("Content-Type", "text/xml;charset=utf-8");

      String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
          + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:m0=\"http://ws.gematik.de/conn/ConnectorCommon/v5.0\" xmlns:m1=\"http://ws.gematik.de/conn/ConnectorContext/v2.0\" xmlns:m2=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:m3=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:m4=\"urn:oasis:names:tc:dss-x:1.0:profiles:SignaturePolicy:schema#\">\n"
          + "  <SOAP-ENV:Body>\n" + "    <m:ActivateComfortSignature xmlns:m=\"http://ws.gematik.de/conn/SignatureService/v7.5\">\n" + "      <m0:CardHandle>"+ this.cardHandleSMCB +"</m0:CardHandle>\n"
          + "      <m1:Context>\n" + "        <m0:MandantId>"+ this.mandantId +"</m0:MandantId>\n" + "        <m0:ClientSystemId>"+ this.clientId +"</m0:ClientSystemId>\n"
          + "        <m0:WorkplaceId>"+ this.workplaceId +"</m0:WorkplaceId>\n" + "        <m0:UserId>"+ this.userId +"</m0:UserId>\n" + "      </m1:Context>\n"
          + "    </m:ActivateComfortSignature>\n" + "  </SOAP-ENV:Body>\n" + "</SOAP-ENV:Envelope>";

      request.setEntity(new StringEntity(body));
      
      CloseableHttpResponse response = client.execute(request);
      if (response.getStatusLine().getStatusCode() == 200) {

        String result = IOUtils.toString(response.getEntity().getContent());
        System.out.println(result);
        
        Document doc = convertStringToXMLDocument(result);
        client.close();
        // The caller receives the raw status string, such as OK, and has to compare it itself.
        return doc.getElementsByTagNameNS("*", "Result").item(0).getTextContent();
        
        
      } else {
        System.out.println("Http-Fehler " + response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());
        System.out.println(IOUtils.toString(response.getEntity().getContent()));
      }

      client.close();

    } catch (Exception e) {
      System.out.println("Fehler bei dem activateKomfortSignatur-Aufruf: " + e.getLocalizedMessage());
    }

    return null;
  }

  /**
   * Sends DeactivateComfortSignature for the SMC-B handle to titusUrl's fixed v7.5 path, mirroring
   * activateKomfortSignatur, and returns the first Result element's text or null on failure.
   */
  public String deactivateKomfortSignatur() {
    
    try {
      
      CloseableHttpClient client = getClientForConnector();
      System.out.println(sigEndpoint);
      HttpPost request = new HttpPost(titusUrl + "/soap-api/SignatureService/7.5.5");

      request.addHeader("User-Agent", "wsdl2objc");
      request.addHeader("SOAPAction", "http://ws.gematik.de/conn/SignatureService/v7.5#DeactivateComfortSignature");
      request.addHeader("Content-Type", "text/xml;charset=utf-8");

      String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
          + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:m0=\"http://ws.gematik.de/conn/ConnectorCommon/v5.0\" xmlns:m1=\"http://ws.gematik.de/conn/ConnectorContext/v2.0\" xmlns:m2=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:m3=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:m4=\"urn:oasis:names:tc:dss-x:1.0:profiles:SignaturePolicy:schema#\">\n"
          + "  <SOAP-ENV:Body>\n" + "    <m:DeactivateComfortSignature xmlns:m=\"http://ws.gematik.de/conn/SignatureService/v7.5\">\n" + "      <m0:CardHandle>"+ this.cardHandleSMCB +"</m0:CardHandle>\n"
          + "      <m1:Context>\n" + "        <m0:MandantId>"+ this.mandantId +"</m0:MandantId>\n" + "        <m0:ClientSystemId>"+ this.clientId +"</m0:ClientSystemId>\n"
          + "        <m0:WorkplaceId>"+ this.workplaceId +"</m0:WorkplaceId>\n" + "        <m0:UserId>"+ this.userId +"</m0:UserId>\n" + "      </m1:Context>\n"
          + "    </m:DeactivateComfortSignature>\n" + "  </SOAP-ENV:Body>\n" + "</SOAP-ENV:Envelope>";

      request.setEntity(new StringEntity(body));
      
      CloseableHttpResponse response = client.execute(request);
      if (response.getStatusLine().getStatusCode() == 200) {

        String result = IOUtils.toString(response.getEntity().getContent());
        System.out.println(result);
        
        Document doc = convertStringToXMLDocument(result);
        client.close();
        // A missing Result element throws NullPointerException here, which the catch below turns
        // into null.
        return doc.getElementsByTagNameNS("*", "Result").item(0).getTextContent();
        
        
      } else {
        System.out.println("Http-Fehler " + response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());
        System.out.println(IOUtils.toString(response.getEntity().getContent()));
      }

      client.close();

    } catch (Exception e) {
      System.out.println("Fehler bei dem deactivateKomfortSignatur-Aufruf: " + e.getLocalizedMessage());
    }

    return null;
  }

  /**
   * Posts a VerifyDocument request, laid out over several lines, for a Base64 CMS signature to
   * sigEndpoint and prints the raw response. It differs from verifyDocument in sending
   * IncludeRevocationInfo true and in having no Document element.
   */
  public String VerifyDocument(String base64decodedBundle) {
    
    try {
      
      CloseableHttpClient client = getClientForConnector();
      HttpPost request = new HttpPost(sigEndpoint);

      request.addHeader("User-Agent", "wsdl2objc");
      request.addHeader("SOAPAction", "http://ws.gematik.de/conn/SignatureService/v7.4#VerifyDocument");
      request.addHeader("Content-Type", "text/xml;charset=utf-8");

      // Here m0 is ConnectorContext and m1 is ConnectorCommon, the reverse of the GetJobNumber and
      // SignDocument envelopes, so copied fragments must have their prefixes checked.
      String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
          + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:m0=\"http://ws.gematik.de/conn/ConnectorContext/v2.0\" xmlns:m1=\"http://ws.gematik.de/conn/ConnectorCommon/v5.0\" xmlns:m2=\"urn:oasis:names:tc:dss:1.0:core:schema\" xmlns:m3=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:m4=\"urn:oasis:names:tc:dss-x:1.0:profiles:verificationreport:schema#\">\n"
          + "  <SOAP-ENV:Body>\n" + "    <m:VerifyDocument xmlns:m=\"http://ws.gematik.de/conn/SignatureService/v7.4\">\n"
          + "      <m0:Context>\n" + "        <m1:MandantId>"+ this.mandantId +"</m1:MandantId>\n"
          + "        <m1:ClientSystemId>"+ this.clientId +"</m1:ClientSystemId>\n" + "        <m1:WorkplaceId>"+ this.workplaceId +"</m1:WorkplaceId>\n"
          + "      </m0:Context>\n" + "      <m:TvMode>NONE</m:TvMode>\n" + "      <m:OptionalInputs>\n" + "        <m:UseVerificationTime>\n"
          + "          <m2:CurrentTime/>\n" + "        </m:UseVerificationTime>\n"
          + "        <m4:ReturnVerificationReport>\n" + "          <m4:IncludeVerifier>true</m4:IncludeVerifier>\n"
          + "          <m4:IncludeCertificateValues>true</m4:IncludeCertificateValues>\n"
          + "          <m4:IncludeRevocationValues>true</m4:IncludeRevocationValues>\n"
          + "          <m4:ExpandBinaryValues>false</m4:ExpandBinaryValues>\n" + "        </m4:ReturnVerificationReport>\n"
          + "      </m:OptionalInputs>\n" + "      <m2:SignatureObject>\n"
          + "        <m2:Base64Signature Type=\"urn:ietf:rfc:5652\">" + base64decodedBundle + "\t\t</m2:Base64Signature>\n" + "      </m2:SignatureObject>\n"
          + "      <m:IncludeRevocationInfo>true</m:IncludeRevocationInfo>\n" + "    </m:VerifyDocument>\n" + "  </SOAP-ENV:Body>\n" + "</SOAP-ENV:Envelope>";

      request.setEntity(new StringEntity(body));

      CloseableHttpResponse response = client.execute(request);
      if (response.getStatusLine().getStatusCode() == 200) {

        String result = IOUtils.toString(response.getEntity().getContent());
        System.out.println(result);
        
        Document doc = convertStringToXMLDocument(result);
        doc.getElementsByTagNameNS("*", "Result");

      } else {
        System.out.println("Http-Fehler " + response.getStatusLine().getStatusCode() + ": " + response.getStatusLine().getReasonPhrase());
        System.out.println(IOUtils.toString(response.getEntity().getContent()));
      }

      client.close();

    } catch (Exception e) {
      System.out.println("Fehler bei dem VerifyDocument-Aufruf: " + e.getLocalizedMessage());
    }

    return null;
  }  
  
  /**
   * Parses the SDS text and stores one Location per service, matched by exact version strings; a
   * service missing at that version leaves its field null. If parsing failed the document is null
   * and the first lookup throws NullPointerException, which reaches the constructor's catch.
   */
  private void saveEndpoints(String result) throws UnsupportedOperationException, IOException {
    Document doc = convertStringToXMLDocument(result);
    authSigEndpoint = tlsEndpointForService(doc,"AuthSignatureService","7.4.0");
    certEndpoint = tlsEndpointForService(doc,"CertificateService","6.0.0");
    sigEndpoint = tlsEndpointForService(doc,"SignatureService","7.4.0");
    eventEndpoint = tlsEndpointForService(doc,"EventService","7.2.0");
     
  }

  /**
   * Downloads connector.sds over the same client setup used for SOAP calls and returns its body,
   * or an empty string when the status is not 200.
   */
  private String getSDSContents() throws URISyntaxException, ClientProtocolException, IOException, KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException {

    // On a non-200 status this empty value is returned; parsing it fails, so the constructor ends
    // up reporting the SDS read as failed.
    String result = "";
    
    CloseableHttpClient client = getClientForConnector();
    HttpGet request;
    if(!useConnector) {
      request = new HttpGet(titusUrl + "/connector.sds");
    }else if(tlsModus == 0) {
      request = new HttpGet("http://"+ip+":"+port+"/connector.sds");
    }else {
      request = new HttpGet("https://"+ip+":"+port+"/connector.sds");
    }

    request.addHeader("Content-Type", "text/xml; charset=utf-8;");
    
    CloseableHttpResponse response = client.execute(request);
    if(response.getStatusLine().getStatusCode() == 200){
      result = IOUtils.toString(response.getEntity().getContent());
    }
    
    return result;
  }
  
  
  /**
   * Builds the TLS context for one of three setups: the bundled client keystore when useConnector
   * is false, mutual TLS for mode 3, and the JVM default otherwise. Settings come in as
   * parameters, and getClientForConnector passes false and nulls for the first case, so on that
   * branch only useConnector is read.
   */
  private SSLContext sslContextForConnector(Boolean useConnector, Integer tlsModus, String certificate, String clientCert, String clientCertPwd) throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
   
    if(!useConnector) {
      ClassLoader classloader = Thread.currentThread().getContextClassLoader();
      // The keystore is looked up on the thread's context class loader; if the resource is
      // missing, url is null and url.openStream() throws inside the try-with-resources header,
      // which the catch below handles.
      URL url = classloader.getResource("certificates/ps_erp_vps_dalmeto_01.p12");
      
      try (InputStream keyStoreStream = url.openStream()){
          KeyStore keyStore = KeyStore.getInstance("PKCS12");
          // The same password opens the keystore and its private-key entries.
          keyStore.load(keyStoreStream, "KEYSTORE_PASSWORD".toCharArray());
          return SSLContexts.custom()
              .loadKeyMaterial(keyStore, "KEYSTORE_PASSWORD".toCharArray()).build();      
      } catch (Exception e) {
        System.out.println("Zertifikat für Titus konnte nicht geladen werden!" + e.getLocalizedMessage());
        // Failure returns null instead of throwing, and getClientForConnector passes that null on
        // to setSSLContext.
        return null;
      }
    }
    
    // Switching on the Integer unboxes it, so a null tlsModus throws NullPointerException here.
    switch(tlsModus) {
    
    case 3:
        final KeyStore truststore = trustBase64Certificate(certificate);
        final KeyStore keystore = useBase64Certificate(clientCert, clientCertPwd);
        // A null trust strategy means the server chain must validate against the single
        // certificate in truststore, and clientCertPwd unlocks the client's private key.
        return SSLContexts.custom()
        .loadTrustMaterial(truststore, null)
        .loadKeyMaterial(keystore, clientCertPwd.toCharArray())
        .build();
        
    default:
      // Reached for every mode except 3 (getClientForConnector never calls this method for mode
      // 0), giving JVM default trust and no client certificate.
      return SSLContexts.createDefault();
    }

  }
  
  private KeyStore trustBase64Certificate(String base64Certificate) throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
    // Empty trust store of the default type, holding only the given server certificate
    final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
    // load(null) initialises an empty store, which is required before any entry can be added.
    trustStore.load(null);
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    
    // commons-codec decodeBase64 discards characters outside the Base64 alphabet, so line breaks
    // in the input are tolerated; the X.509 factory accepts the decoded bytes as DER or PEM.
    InputStream is = new ByteArrayInputStream(org.apache.commons.codec.binary.Base64.decodeBase64(base64Certificate));
    Certificate cert = cf.generateCertificate(is);
    // The certificate is stored under the alias serverCert as the only trusted entry.
    trustStore.setCertificateEntry("serverCert", cert);
    
    return trustStore;
}
  /**
   * Decodes a Base64 PKCS12 keystore and opens it with pwd; a wrong password or corrupt data makes
   * load throw, and the exception travels up to the calling method's catch.
   */
  private KeyStore useBase64Certificate(String base64Certificate,String pwd) throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
	    
	    final KeyStore keyStore = KeyStore.getInstance("PKCS12");
	    keyStore.load(new ByteArrayInputStream(org.apache.commons.codec.binary.Base64.decodeBase64(base64Certificate)), pwd.toCharArray());
	    
	    return keyStore;

}

  /**
   * Returns the Location of the single EndpointTLS under the first Service whose Name and nested
   * Version attribute both match exactly. For example, Service Name="EventService" containing
   * Version Version="7.2.0" with one EndpointTLS returns that element's Location attribute.
   */
  private String tlsEndpointForService(Document doc, String serviceName,String serviceVersion) {
    NodeList nList = doc.getElementsByTagNameNS("*","Service");
    for(int i = 0; i < nList.getLength(); i++) {
      
      Element ele = (Element)nList.item(i);
      // getAttribute returns an empty string when the attribute is missing, so a Service without
      // Name simply does not match.
      if(ele.getAttribute("Name").contentEquals(serviceName)) {

        // getElementsByTagNameNS searches all descendants of this Service, not only direct
        // children.
        NodeList vList = ele.getElementsByTagNameNS("*","Version");
        for(int j = 0; j < vList.getLength(); j++) {
        
          Element currVersion = (Element)vList.item(j);
          // The comparison is exact, so "7.4" would not match "7.4.0".
          if(currVersion.getAttribute("Version").contentEquals(serviceVersion)) {
            
            NodeList endpoints = currVersion.getElementsByTagNameNS("*","EndpointTLS");
            // Exactly one EndpointTLS is required; zero or several make the search continue with
            // later Version and Service elements.
            if(endpoints.getLength() == 1) {
              
              Element endpointElement = (Element)endpoints.item(0);
              return endpointElement.getAttribute("Location");
            }
            
          }
        }
      }
      
    }
    
    
    // A null result is stored in the endpoint field; later requests then fail when new HttpPost is
    // given that null, and each method's catch reports it.
    return null;
  }
  
  /**
   * Builds a new client on each call; callers own it and close it. The three branches match those
   * in getSDSContents: bundled keystore, plain HTTP for mode 0, or a socket factory built from
   * sslContextForConnector.
   */
  private CloseableHttpClient getClientForConnector() throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
    
    CloseableHttpClient retVal = null;
    
    if(!useConnector){
      // Only useConnector matters on this branch, so tlsModus and the certificate fields may be
      // null.
      retVal = HttpClients.custom().setSSLContext(sslContextForConnector(false, null,null,null,null)).build();
    }else if(tlsModus == 0) { //NONE
        // Mode 0 applies no TLS configuration, matching the http URL that getSDSContents builds
        // for this mode.
        retVal = HttpClients.custom().build();
    }else {
      SSLContext context = sslContextForConnector(useConnector, tlsModus, certificate, clientCert, clientCertPwd);
      // This SSLConnectionSocketFactory constructor uses the library's default hostname verifier,
      // so the connector certificate must match the host named in the endpoint URL.
      SSLConnectionSocketFactory scsf = new SSLConnectionSocketFactory(context);
      retVal = HttpClients.custom().setSSLSocketFactory(scsf).build();
    }

    
    return retVal;
    
  }
  
  /**
   * Parses a response string into a namespace-aware DOM tree using a new factory on every call. On
   * any failure it prints the stack trace and returns null; callers use the result without
   * checking, so the null shows up as a NullPointerException inside their own catch blocks.
   */
  private static Document convertStringToXMLDocument(String xmlString) {
    // Parser that produces DOM object trees from XML content
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true); // element lookups use namespace wildcards
    DocumentBuilder builder = null;
    try {
      // no DOCTYPE, so no external entities in connector responses
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      builder = factory.newDocumentBuilder();
      // Reading through a StringReader parses already-decoded characters, so the encoding
      // declaration in the XML text is not used to decode bytes.
      return builder.parse(new InputSource(new StringReader(xmlString)));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


}
