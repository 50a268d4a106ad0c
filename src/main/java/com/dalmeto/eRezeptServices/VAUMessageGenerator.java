package com.dalmeto.eRezeptServices;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * <p>
 * Generatorklasse für die Kommunikation mit der VAU
 * </p>
 * <ul>
 * <li>Verwaltet das VAU Zertifikat</li>
 * <li>Generiet öffentliche ECDH-Schlüssel sowie Shared Secret der ECDH. Von diesem wird der AES128 Schlüssel abgeleitet.</li>
 * <li>Verschlüsselt den Inner Request bzw. entschlüsselt den Inner Response </li>
 * </ul>
 */
public class VAUMessageGenerator {

	private String vauCertificateURL = ERezeptFachdienstMessenger.eRezeptDienstServerUrl + "/VAUCertificate";
	private String vauURL;
	private String requestId;
	private String nutzerpseudonym;
	
	public VAUMessageGenerator() 
	{
		this.nutzerpseudonym = "0";
		this.vauURL = ERezeptFachdienstMessenger.eRezeptDienstServerUrl + "/VAU/" + nutzerpseudonym;
		this.secretAes128KeyForRequest = new byte[16];
	}

	private static final SecureRandom secureRandom = new SecureRandom();
	private X509Certificate publicVauCertificate;
	private PublicKey publicVauKey;
	private KeyPair ecKeyPair;
	private SecretKey secretAes128KeyForResponse;
	private byte[] sharedSecret;
	private byte[] secretAes128KeyForRequest;
	private byte[] ivForAes;

	public static final int AES_KEY_SIZE = 128; // in bits
	public static final int GCM_IV_LENGTH = 12; // in bytes
	public static final int GCM_TAG_LENGTH = 16; // in bytes	
	public static final int GCM_NONCE_LENGTH = 12;

	/**
	 * Lädt das öffentliche Zertifikat der VAU für eine https-Verbindung.
	 * @return X509Certificate
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchProviderException
	 */
	public X509Certificate loadVAUCertificate() throws MalformedURLException, IOException, CertificateException, NoSuchProviderException {
		Security.addProvider(new BouncyCastleProvider());

		InputStream in = new URL(this.vauCertificateURL).openStream();
		BufferedInputStream bis = new BufferedInputStream(in);
		X509Certificate X509cert = (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(bis);
		this.publicVauCertificate = X509cert;
		this.publicVauKey = X509cert.getPublicKey();
		return X509cert;
	}

	/**
	 * Anfragen an den FD müssen außerhalb der VAU mit dem VAU-Protokoll gekapselt werden.
	 * 
	 * @param request innerer Request
	 * @param accessToken für den Fachdienst
	 * @param userpseudonym account-id
	 * @return HttpPost mit dem AES128-verschlüsselten inneren Request
	 * @throws ParseException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchProviderException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws CertificateException
	 */
	public HttpPost createOuterRequestFromInnerRequest(HttpEntityEnclosingRequestBase request, String accessToken, String userpseudonym) throws ParseException, NoSuchAlgorithmException, IOException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchProviderException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, CertificateException {

		String content = generateContentFromInnerUrlRequest(request, accessToken);

		loadVAUCertificate();
		generateKeyPair();

		generateSharedSecretForECDH(ecKeyPair.getPrivate(), publicVauKey);
		generateHKDFfromSecret();
		generateIV();
		byte[] encryptedContent = encrypMessageWithAesSecretKey(secretAes128KeyForRequest, content.getBytes("utf-8"), ivForAes);
		byte[] version = new byte[1];
		version[0] = 1;
		byte[] encryptedMessage = generateEncryptedMessageWithVersionPublicKeyIvEcryptetContent(version, ecKeyPair.getPublic(), ivForAes, encryptedContent);


		HttpPost outerRequest = new HttpPost(this.vauURL);
		outerRequest.addHeader("X-erp-user", "l");
		outerRequest.addHeader("X-erp-resource", "Task");
		outerRequest.addHeader("Content-Type", "application/octet-stream");
		outerRequest.addHeader("Accept", "application/octet-stream");
		HttpEntity postEntity = new ByteArrayEntity(encryptedMessage);
		outerRequest.setEntity(postEntity);

		return outerRequest;



	}

	/**
	 * Entschlüsseln der Antwort vom Fachdienst
	 * 
	 * @param response aus der VAU Antwort
	 * @return string-format
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public String decryptResponse(byte[] response) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

		byte[] ivFromResponse = Arrays.copyOfRange(response, 0, GCM_IV_LENGTH);
		byte[] ciphertext = Arrays.copyOfRange(response, GCM_IV_LENGTH, response.length);
		return decryptMessage(ciphertext, secretAes128KeyForResponse.getEncoded(), ivFromResponse);
	}


	/**
	 * Content ist der Inner Request und ein String bestehend aus:
	 * 
	 * <ul>
	 *   <li>Versionsnummer (1)</li>
	 *   <li>accessToken für den Fachdienst</li>
	 *	 <li>Es wird eine requestId definiert (zum aktuellen Zeitpunkt ein String)</li>
	 *   <li>Es wird ein symetrischer AES128-Entschlüsselungsschlüssel generiert</li>
	 *   <li>Der zu sendene Request als String (via generateStringFromUrlRequest())</li>
	 * </ul>
	 *
	 * @param request
	 * @param accessToken
	 * @return String im Inner Request Protokol mit Leerzeichen als Trenner.
	 * @throws ParseException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	private String generateContentFromInnerUrlRequest(HttpEntityEnclosingRequestBase request, String accessToken) throws ParseException, IOException, NoSuchAlgorithmException
	{
		this.generateRequestId();
		this.generateSecretKey(); 
		String antwortSchluessel = String.valueOf(Hex.encodeHex(secretAes128KeyForResponse.getEncoded()));
		String content = String.valueOf('1') + " " +
				accessToken + " " +
				this.requestId + " " +
				antwortSchluessel + " " +
				generateStringFromURLRequest(request);

		return content;
	}

	/**
	 * Der Inner Request besteht aus 
	 * <ul>
	 * <li>Requestmethode PATH URL PROTOCOL</li>
	 * <li>Header anhängen</li>
	 * <li>Ggf. den Content</li>
	 * </ul>
	 * @param request
	 * @return request als String
	 * @throws ParseException
	 * @throws IOException
	 */
	private String generateStringFromURLRequest(HttpEntityEnclosingRequestBase request) throws ParseException, IOException
	{
		String ret;

		//Erste Zeile innere Anfrage: Requestmethode PATH URL PROTOKOLL
		ret = request.getMethod() + " " + request.getURI().getPath() + " " + request.getProtocolVersion().getProtocol() + "/1.1" + '\n' + "Host: " + request.getURI().getHost();

		//Header hinzufügen
		Header[] allHeaders = request.getAllHeaders();//ACHTUNG: HOST MUSS VORHER AUSSORTIERT WERDEN
		for (Header header : allHeaders) {
			ret = ret + "\n" + header.getName() + ": " + header.getValue();
		}


		//Content aus dem innerem Request auslesen, Content-Length berechnen, String erstellen mit Contentlänge und Body
		HttpEntity entity = request.getEntity();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (entity != null) {
			entity.writeTo(baos);
		}
		byte[] bytes = baos.toByteArray();
		String byteString = new String(bytes);
		ret = ret + "\n" + "Content-Length: " + bytes.length;

		if(entity != null)
		{
			ret = ret + "\n\n" + byteString;
		}

		return ret;
	}

	/**
	 * <p>
	 * Erzeugt ein KeyPair aus ephemären Schlüssel mit der Doamin-Parameter brainpoolp256r1.
	 * Für jede zu sendene Nachricht muss ein neues KeyPair neu erzeugt werden.
	 * </p>
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws InvalidAlgorithmParameterException
	 */
	public void generateKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException
	{
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("ECDH", new BouncyCastleProvider());
		ECGenParameterSpec spec = new ECGenParameterSpec("brainpoolp256r1");
		keyPairGenerator.initialize(spec);
		this.ecKeyPair = keyPairGenerator.generateKeyPair();
	}

	/**
	 * Berechnet das SharedSecret Z
	 * 
	 * @param privKey aus dem KeyPair des Clients
	 * @param pubKey des VAU
	 * @return byte[] SharedSecret
	 * @throws InvalidKeyException
	 * @throws IllegalStateException
	 * @throws NoSuchAlgorithmException
	 */
	public byte[] generateSharedSecretForECDH(PrivateKey privKey, PublicKey pubKey) throws InvalidKeyException, IllegalStateException, NoSuchAlgorithmException
	{
		KeyAgreement ka;
		ka = KeyAgreement.getInstance("ECDH");
		ka.init(privKey);
		ka.doPhase(pubKey, true);
		this.sharedSecret = ka.generateSecret();

		//achten, dass die Längen des Secrets abgefangen werden
		if (sharedSecret.length > 32) {
			System.out.println("zu groß");
			sharedSecret = Arrays.copyOfRange(sharedSecret, sharedSecret.length - 32, sharedSecret.length);
		} else if (sharedSecret.length < 32) {
			System.out.println("zu klein");
			byte[] zeroBytes = new byte[32-sharedSecret.length];
			byte[] allByteArray = new byte[32];
			ByteBuffer buff = ByteBuffer.wrap(allByteArray);
			buff.put(zeroBytes);
			buff.put(sharedSecret);
			sharedSecret = buff.array();
		}
		return sharedSecret;
	}

	/**
	 * Leitet per HKDF (SHA-256) den AES128-Schlüssel für den Request aus dem Shared Secret ab.
	 */
	public void generateHKDFfromSecret(){

		HKDFBytesGenerator hkdf = new HKDFBytesGenerator( new SHA256Digest() );
		hkdf.init(new HKDFParameters(sharedSecret, new byte[0], "ecies-vau-transport".getBytes(StandardCharsets.UTF_8)));
		//aes-keysize 128 bit, aber in byte
		hkdf.generateBytes(secretAes128KeyForRequest,0,16);
	}

	/**
	 * Der Content wird mit dem aus dem Shared-Secret abgeleiteten Schlüssel AES128 verschlüsselt
	 * 
	 * @param secretKeyBytes AES-Schlüssel
	 * @param content zu sendender request
	 * @param IV
	 * @return byte[]
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public byte[] encrypMessageWithAesSecretKey(byte[] secretKeyBytes, byte[] content, byte[] IV) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
	{
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

		SecretKeySpec keySpec = new SecretKeySpec(secretKeyBytes, "AES");
		GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(AES_KEY_SIZE, IV);

		cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmParameterSpec);

		byte[] cipherText = cipher.doFinal(content);

		return cipherText;
	}

	/**
	 * Iv muss 96 bit lang sein
	 */
	public void generateIV() 
	{
		ivForAes = new byte[GCM_IV_LENGTH];
		SecureRandom random = new SecureRandom();
		random.nextBytes(ivForAes);
	}

	/**
	 * Die 8 Bits der Versionsnummer und die letzten 64 Bytes (je 32 für x und y) des öffentlichen Schlüssels des ephemären Schlüsselpaars werden als Präfix der verschlüsselten Nachricht vorangestellt. Das Ergebnis wird als Bytepaket 
	 * Version || PK.EPH || IV || AES-128-GCM_KEY(nonce, inputMessage = Inner Request oder Response, tagLength = 16 Bytes)
	 * 
	 * @param version
	 * @param pubKey
	 * @param iV
	 * @param encryptedContentWithAuthentication
	 * @return byte[]
	 */
	public byte[] generateEncryptedMessageWithVersionPublicKeyIvEcryptetContent(byte[] version, PublicKey pubKey, byte[] iV, byte[] encryptedContentWithAuthentication)
	{

		byte[] publicKeyByte = pubKey.getEncoded();


		// X- und Y-Koordinate stehen in den letzten 64 Bytes der Kodierung
		byte[] publicKeyByteXY = Arrays.copyOfRange(publicKeyByte, publicKeyByte.length-64, publicKeyByte.length);

		byte[] allByteArray = new byte[version.length + publicKeyByteXY.length + iV.length + encryptedContentWithAuthentication.length];     
		ByteBuffer buff = ByteBuffer.wrap(allByteArray);
		buff.put(version);
		buff.put(publicKeyByteXY);
		buff.put(iV);
		buff.put(encryptedContentWithAuthentication);

		return buff.array();
	}

	/**
	 * Entschlüsselung der Nachricht mit AES
	 * 
	 * @param messsage
	 * @param key
	 * @param iv
	 * @return string
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public String decryptMessage(byte[]messsage, byte[] key, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
	{

		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(AES_KEY_SIZE, iv);

		cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmParameterSpec);

		byte[] decryptedText = cipher.doFinal(messsage);

		return new String(decryptedText);

	}

	/**
	 * Generiert einen 128Bit SecretKey (e_r_s / antwortschlüssel)
	 * 
	 * @throws NoSuchAlgorithmException
	 */
	public void generateSecretKey() throws NoSuchAlgorithmException 
	{
		KeyGenerator keyGenerator;
		keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(AES_KEY_SIZE);
		this.secretAes128KeyForResponse = keyGenerator.generateKey();
	}

	/**
	 * Generiert eine 32 Zeichen lange hexadezimale Request-Id
	 */
	private void generateRequestId()
	{
		Random r = new Random();
		StringBuffer sb = new StringBuffer();
		while (sb.length() < 32) {
			sb.append(Integer.toHexString(r.nextInt()));
		}
		this.requestId = sb.toString().substring(0, 32);
	}

	/**
	 * <p>
	 * 	Wandelt einen Hex-String in ein ByteArray
	 * </p>
	 * @param s	Hex-String
	 * @return	Hex-String als ByteArray (halb so viele Bytes wie Zeichen)
	 */
	public byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	/**
	 * <p>
	 * Erzeugt einen PublicKey mit der ECDH und der Kurve brainpoolp256r1. Soll dem VAU-Zertifikat entsprechen
	 * </p>
	 * @param xByte X-Wert in ByteArray-Format
	 * @param yByte Y-Wert in ByteArray-Format
	 * @return PublicKey
	 * @throws InvalidKeySpecException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidParameterSpecException
	 * @throws NoSuchProviderException
	 */	
	public PublicKey publicKeyFromXandY(byte[] xByte, byte[] yByte) throws InvalidKeySpecException, NoSuchAlgorithmException, InvalidParameterSpecException, NoSuchProviderException{

		java.security.spec.ECPoint pubPoint = new java.security.spec.ECPoint(new BigInteger(1, xByte), new BigInteger(1, yByte));

		java.security.AlgorithmParameters parameters = java.security.AlgorithmParameters.getInstance("EC", "BC");
		parameters.init(new java.security.spec.ECGenParameterSpec("brainpoolp256r1"));
		java.security.spec.ECParameterSpec ecParameters = parameters.getParameterSpec(java.security.spec.ECParameterSpec.class);

		java.security.spec.ECPublicKeySpec pubSpec = new java.security.spec.ECPublicKeySpec(pubPoint,     ecParameters);
		java.security.KeyFactory kf = java.security.KeyFactory.getInstance("EC");
		return kf.generatePublic(pubSpec);
	}

	public void readHeaderFromDecryptedVAUResopnse(String response)
	{
	}

	/**
	 * <p>
	 * Liest nur den Body (das übergebene Zertifikat aus (steht nach den Headern).
	 * </p>
	 * @param response	gesamter Antwort-File
	 * @return String
	 */
	public String readEntityFromDecryptedVAUResponse(String response)
	{
		//das Zertifikat steht immer nach dem HTTP-Header und der Leerzeile
		return response.split("\r?\n\r?\n", 2)[1];
	}

	public static void main(String[] args) throws Exception {

		Security.addProvider(new BouncyCastleProvider());
		VAUMessageGenerator obj = new VAUMessageGenerator();
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("ECDH", new BouncyCastleProvider());
		ECGenParameterSpec spec = new ECGenParameterSpec("brainpoolp256r1");
		keyPairGenerator.initialize(spec);

		KeyPair kp1 = keyPairGenerator.generateKeyPair();
		KeyPair kp2 = keyPairGenerator.generateKeyPair();

		PublicKey pubkey = obj.publicKeyFromXandY(obj.hexStringToByteArray("754e548941e5cd073fed6d734578a484be9f0bbfa1b6fa3168ed7ffb22878f0f"), obj.hexStringToByteArray("9aef9bbd932a020d8828367bd080a3e72b36c41ee40c87253f9b1b0beb8371bf"));

		System.out.println(Hex.encodeHexString(pubkey.getEncoded()));
		System.out.println(Hex.encodeHexString(kp1.getPublic().getEncoded()));			
		System.out.println(Hex.encodeHexString(kp2.getPrivate().getEncoded()));

		System.out.println(Hex.encodeHexString(obj.generateSharedSecretForECDH(kp1.getPrivate(), kp2.getPublic())));
		System.out.println(Hex.encodeHexString(obj.generateSharedSecretForECDH(kp2.getPrivate(), kp1.getPublic())));


	}

}
