package com.company.product.utils.certificate;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.utils.HashUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HttpsURLConnection;
import javax.security.auth.x500.X500Principal;
import javax.security.auth.x500.X500PrivateCredential;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Reads, writes and checks certificates, private keys and key stores, in PEM files and Java key stores.
 */
public final class CertificateUtils {

	private static final String KEY_ALGORITHM = "RSA";
	private static final int KEY_SIZE = 2048;
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
	private static final long VALIDITY_MS = 10L * 365 * 24 * 60 * 60 * 1000;

	private CertificateUtils() {
	}

	// --- reading

	/**
	 * The certificates of a PEM or DER file, in order.
	 */
	public static List<X509Certificate> readCertificates(File file) throws IOException, GeneralSecurityException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			List<X509Certificate> certificates = new ArrayList<>();
			for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
				certificates.add((X509Certificate) certificate);
			}
			return certificates;
		}
	}

	/**
	 * The private key of a PEM file, decrypted with the password when it is encrypted; tells through the flag whether it was.
	 */
	public static PrivateKey readPrivateKey(File file, String password, Boolean[] encrypted) throws IOException, GeneralSecurityException {
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.US_ASCII)) {
			return parsePrivateKey(new PEMParser(reader).readObject(), password, encrypted);
		}
	}

	private static PrivateKey parsePrivateKey(Object pem, String password, Boolean[] encrypted) throws IOException, GeneralSecurityException {
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
		boolean isEncrypted = pem instanceof PEMEncryptedKeyPair || pem instanceof PKCS8EncryptedPrivateKeyInfo;
		if (encrypted != null && encrypted.length > 0) {
			encrypted[0] = isEncrypted;
		}
		if (isEncrypted && password == null) {
			throw new GeneralSecurityException("The private key is encrypted and no password is given");
		}
		try {
			if (pem instanceof PEMEncryptedKeyPair) {
				return converter.getKeyPair(((PEMEncryptedKeyPair) pem).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password.toCharArray())))
						.getPrivate();
			}
			if (pem instanceof PKCS8EncryptedPrivateKeyInfo) {
				return converter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) pem)
						.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password.toCharArray())));
			}
		} catch (org.bouncycastle.operator.OperatorCreationException | org.bouncycastle.pkcs.PKCSException e) {
			throw new GeneralSecurityException("Cannot decrypt the private key", e);
		}
		if (pem instanceof PEMKeyPair) {
			return converter.getKeyPair((PEMKeyPair) pem).getPrivate();
		}
		if (pem instanceof PrivateKeyInfo) {
			return converter.getPrivateKey((PrivateKeyInfo) pem);
		}
		throw new GeneralSecurityException("No private key found");
	}

	/**
	 * The private key and the certificate of a PKCS#12 key store, or of PEM content holding both.
	 */
	public static Pair<PrivateKey, X509Certificate> getCertificateInfo(byte[] data, String password) throws IOException, GeneralSecurityException {
		String text = new String(data, StandardCharsets.US_ASCII);
		if (text.contains("-----BEGIN")) {
			PrivateKey key = null;
			X509Certificate certificate = null;
			try (PEMParser parser = new PEMParser(new StringReader(text))) {
				for (Object pem = parser.readObject(); pem != null; pem = parser.readObject()) {
					if (pem instanceof org.bouncycastle.cert.X509CertificateHolder && certificate == null) {
						certificate = new JcaX509CertificateConverter().getCertificate((org.bouncycastle.cert.X509CertificateHolder) pem);
					} else if (key == null && !(pem instanceof org.bouncycastle.cert.X509CertificateHolder)) {
						key = parsePrivateKey(pem, password, null);
					}
				}
			}
			return new ImmutablePair<>(key, certificate);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		char[] secret = password == null ? new char[0] : password.toCharArray();
		keyStore.load(new ByteArrayInputStream(data), secret);
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				return new ImmutablePair<>((PrivateKey) keyStore.getKey(alias, secret), (X509Certificate) keyStore.getCertificate(alias));
			}
		}
		throw new GeneralSecurityException("The key store holds no private key");
	}

	/**
	 * The key store at the path, read while holding the certificate material lock; the default password of Java key stores for null.
	 */
	public static KeyStore loadKeyStoreQuiesced(String path, String password) throws IOException, GeneralSecurityException {
		synchronized (CertificateMaterialLock.get()) {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = Files.newInputStream(new File(path).toPath())) {
				keyStore.load(in, password == null ? null : password.toCharArray());
			}
			return keyStore;
		}
	}

	/**
	 * The entry of the key store under the alias, in PEM form.
	 */
	public static KeyStorePemMaterial extractPemMaterial(byte[] keyStoreData, String password, String alias) throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(new ByteArrayInputStream(keyStoreData), password.toCharArray());
		PrivateKey key = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
		Certificate[] chain = keyStore.getCertificateChain(alias);
		if (key == null || chain == null || chain.length == 0) {
			throw new GeneralSecurityException("No key entry " + alias + " in the key store");
		}
		StringBuilder issuers = new StringBuilder();
		for (int i = 1; i < chain.length; i++) {
			issuers.append(toPem(chain[i]));
		}
		return new KeyStorePemMaterial(toPem(chain[0]).getBytes(StandardCharsets.US_ASCII), toPem(key).getBytes(StandardCharsets.US_ASCII),
				issuers.toString().getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * The certificate that the HTTPS endpoint presents.
	 */
	public static X509Certificate getCertificate(String endpoint) throws CertificateException {
		try {
			URL url = URI.create(endpoint.contains("://") ? endpoint : "https://" + endpoint).toURL();
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			try {
				connection.setConnectTimeout(30_000);
				connection.setReadTimeout(30_000);
				connection.connect();
				Certificate[] certificates = connection.getServerCertificates();
				return certificates.length == 0 ? null : (X509Certificate) certificates[0];
			} finally {
				connection.disconnect();
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new CertificateException("Cannot read the certificate of " + endpoint, e);
		}
	}

	// --- describing

	/**
	 * The SHA-1 fingerprint of the certificate, as upper-case hexadecimal pairs separated by colons.
	 */
	public static String getFingerPrint(X509Certificate certificate) throws GeneralSecurityException {
		return HashUtils.byteToHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())).toUpperCase().replaceAll("(..)(?!$)", "$1:");
	}

	/**
	 * The pin of the public key of the certificate: the Base64 SHA-256 hash of its encoded form.
	 */
	public static String getPinnedKey(X509Certificate certificate) throws CertificateException {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded()));
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateException(e);
		}
	}

	/**
	 * The common name of the subject of the certificate, or null.
	 */
	public static String getCertificateCommonName(X509Certificate certificate) throws GeneralSecurityException {
		return attribute(certificate.getSubjectX500Principal(), "CN");
	}

	/**
	 * The common name of the distinguished name, or null.
	 */
	public static String getCertificateCommonName(X500Name name) throws GeneralSecurityException {
		return attribute(new X500Principal(name.toString()), "CN");
	}

	private static String attribute(X500Principal principal, String type) throws GeneralSecurityException {
		try {
			for (Rdn rdn : new LdapName(principal.getName()).getRdns()) {
				if (rdn.getType().equalsIgnoreCase(type)) {
					return rdn.getValue().toString();
				}
			}
			return null;
		} catch (javax.naming.InvalidNameException e) {
			throw new GeneralSecurityException(e);
		}
	}

	public static boolean isSelfSigned(X509Certificate certificate) {
		if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return false;
		}
		try {
			certificate.verify(certificate.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/**
	 * A description of the certificate file and of the file of its intermediate certificates, for logs.
	 */
	public static String certInfo(File certificateFile, File intermediateFile) {
		StringBuilder info = new StringBuilder();
		for (File file : new File[] { certificateFile, intermediateFile }) {
			if (file == null) {
				continue;
			}
			try {
				for (X509Certificate certificate : readCertificates(file)) {
					info.append("[subject=").append(certificate.getSubjectX500Principal().getName()).append(", issuer=")
							.append(certificate.getIssuerX500Principal().getName()).append(", valid ").append(certificate.getNotBefore())
							.append(" - ").append(certificate.getNotAfter()).append("] ");
				}
			} catch (IOException | GeneralSecurityException e) {
				info.append("[").append(file.getName()).append(": unreadable, ").append(e.getMessage()).append("] ");
			}
		}
		return info.toString().trim();
	}

	// --- checking

	/**
	 * Whether the CA file holds the issuers of the certificate, and the certificate matches the private key: the chain can be served.
	 */
	public static boolean isUsableIssuerChain(File certificateFile, File privateKeyFile, File caFile) {
		if (!certificateFile.isFile() || !privateKeyFile.isFile() || !caFile.isFile()) {
			return false;
		}
		try {
			X509Certificate leaf = readCertificates(certificateFile).get(0);
			List<X509Certificate> issuers = readCertificates(caFile);
			if (issuers.isEmpty() || !matches(leaf.getPublicKey(), readPrivateKey(privateKeyFile, null, null))) {
				return false;
			}
			X509Certificate current = leaf;
			for (X509Certificate issuer : issuers) {
				current.verify(issuer.getPublicKey());
				current = issuer;
			}
			return true;
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			return false;
		}
	}

	private static boolean matches(PublicKey publicKey, PrivateKey privateKey) throws GeneralSecurityException {
		byte[] probe = new byte[32];
		new SecureRandom().nextBytes(probe);
		String algorithm = privateKey.getAlgorithm().startsWith("EC") ? "SHA256withECDSA" : SIGNATURE_ALGORITHM;
		java.security.Signature signer = java.security.Signature.getInstance(algorithm);
		signer.initSign(privateKey);
		signer.update(probe);
		byte[] signature = signer.sign();
		java.security.Signature verifier = java.security.Signature.getInstance(algorithm);
		verifier.initVerify(publicKey);
		verifier.update(probe);
		return verifier.verify(signature);
	}

	/**
	 * Checks that every entry of the signed jar is signed by a certificate whose subject has the common name and organization given.
	 *
	 * @throws SecurityException when it is not
	 */
	public static void checkDigitalSignature(File file, String commonName, String organization) throws IOException, GeneralSecurityException {
		try (JarFile jar = new JarFile(file, true)) {
			Enumeration<JarEntry> entries = jar.entries();
			byte[] buffer = new byte[8192];
			boolean signed = false;
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}
				try (InputStream in = jar.getInputStream(entry)) {
					while (in.read(buffer) > 0) {
						// reading the entry makes the jar verify its digest
					}
				}
				Certificate[] certificates = entry.getCertificates();
				if (certificates == null || certificates.length == 0) {
					throw new SecurityException(entry.getName() + " of " + file.getName() + " is not signed");
				}
				X509Certificate signer = (X509Certificate) certificates[0];
				if (!commonName.equals(attribute(signer.getSubjectX500Principal(), "CN"))
						|| !organization.equals(attribute(signer.getSubjectX500Principal(), "O"))) {
					throw new SecurityException(file.getName() + " is signed by " + signer.getSubjectX500Principal().getName());
				}
				signed = true;
			}
			if (!signed) {
				throw new SecurityException(file.getName() + " holds no signed entry");
			}
		}
	}

	// --- writing

	/**
	 * The PEM form of a certificate or key.
	 */
	public static String toPem(Object object) throws IOException {
		StringWriter writer = new StringWriter();
		try (JcaPEMWriter pem = new JcaPEMWriter(writer)) {
			pem.writeObject(object);
		}
		return writer.toString();
	}

	/**
	 * Replaces the file by the content through a temporary file in its folder, so that readers see the old or the new content only.
	 */
	public static void writeFileAtomically(File file, byte[] content) throws IOException {
		File folder = file.getAbsoluteFile().getParentFile();
		folder.mkdirs();
		File temp = File.createTempFile(file.getName(), ".tmp", folder);
		try {
			Files.write(temp.toPath(), content);
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			Files.deleteIfExists(temp.toPath());
		}
	}

	/**
	 * Writes the certificate, in PEM or DER, to the file at the path.
	 */
	public static void generateCertificateFile(byte[] certificate, String path) throws IOException {
		writeFileAtomically(new File(path), certificate);
	}

	/**
	 * Writes the certificate of the chain to the certificate file, and its issuers to the CA file when it has any.
	 */
	public static void writeChainAsPem(CertificateChain chain, File certificateFile, File caFile) throws IOException {
		writeFileAtomically(certificateFile, toPem(chain.getLeaf()).getBytes(StandardCharsets.US_ASCII));
		if (chain.hasIssuers()) {
			StringBuilder issuers = new StringBuilder();
			for (X509Certificate issuer : chain.getIssuers()) {
				issuers.append(toPem(issuer));
			}
			writeFileAtomically(caFile, issuers.toString().getBytes(StandardCharsets.US_ASCII));
		}
	}

	/**
	 * Writes the private key of the source file, decrypted with the password, to the target file as unencrypted PEM.
	 */
	public static void copyPrivateKeyFileAsPem(File source, File target, String password) throws IOException, GeneralSecurityException {
		PrivateKey key = readPrivateKey(source, password, null);
		writeFileAtomically(target, toPem(key).getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Writes a key store holding the private key of the key file with the certificate, followed by the certificates of the CA file
	 * (none for null), under the alias. The key entry is protected by the key password, or the store password for null.
	 */
	public static void createKeyStoreWith(String alias, String storePassword, String keyStorePath, String certificatePath, String keyPath,
			String keyPassword, String caPath) {
		try {
			writeKeyStore(alias, storePassword, keyStorePath, certificatePath, keyPath, keyPassword, caPath);
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("Cannot create the key store " + keyStorePath, e);
		}
	}

	private static void writeKeyStore(String alias, String storePassword, String keyStorePath, String certificatePath, String keyPath,
			String keyPassword, String caPath) throws IOException, GeneralSecurityException {
		List<X509Certificate> chain = new ArrayList<>(readCertificates(new File(certificatePath)));
		if (caPath != null) {
			chain.addAll(readCertificates(new File(caPath)));
		}
		PrivateKey key = readPrivateKey(new File(keyPath), keyPassword, null);
		// JKS: the product reads the certificates of its key stores without the password, which PKCS12 encrypts them with
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(null, null);
		keyStore.setKeyEntry(alias, key, (keyPassword == null ? storePassword : keyPassword).toCharArray(), chain.toArray(new Certificate[0]));
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		keyStore.store(out, storePassword.toCharArray());
		writeFileAtomically(new File(keyStorePath), out.toByteArray());
	}

	/**
	 * A new key pair and a certificate of the subject signed by it, valid for ten years.
	 */
	public static X500PrivateCredential createRootCredential(String subject, String issuer, String alias) {
		try {
			return newCredential(subject, issuer, alias);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot create a certificate for " + subject, e);
		}
	}

	private static X500PrivateCredential newCredential(String subject, String issuer, String alias) throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
		generator.initialize(KEY_SIZE);
		KeyPair keyPair = generator.generateKeyPair();
		return new X500PrivateCredential(createCertificate(subject, issuer, keyPair), keyPair.getPrivate(), alias);
	}

	/**
	 * Writes a new private key and a self-signed certificate of the subject, valid for ten years, as PEM files.
	 */
	public static void createDefaultCertificateAndPrivateKey(String subject, String issuer, String certificatePath, String keyPath, String alias)
			throws IOException, GeneralSecurityException {
		X500PrivateCredential credential = createRootCredential(subject, issuer, alias);
		writeFileAtomically(new File(certificatePath), toPem(credential.getCertificate()).getBytes(StandardCharsets.US_ASCII));
		writeFileAtomically(new File(keyPath), toPem(credential.getPrivateKey()).getBytes(StandardCharsets.US_ASCII));
	}

	private static X509Certificate createCertificate(String subject, String issuer, KeyPair keyPair) throws GeneralSecurityException {
		long now = System.currentTimeMillis();
		try {
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now), new Date(now - 60_000),
					new Date(now + VALIDITY_MS), new X500Name(subject), keyPair.getPublic());
			return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate())));
		} catch (org.bouncycastle.operator.OperatorCreationException e) {
			throw new GeneralSecurityException(e);
		}
	}

	/**
	 * Adds the certificate that the HTTPS endpoint presents to the trusted certificates of the product's Java key store of trusted
	 * certificates, tomcat/cert/truststore.
	 */
	public static void installClientCertificate(String endpoint) throws CertificateException {
		try {
			storeTrustedCertificate(endpoint);
		} catch (CertificateException e) {
			throw e;
		} catch (IOException | GeneralSecurityException e) {
			throw new CertificateException("Cannot install the certificate of " + endpoint, e);
		}
	}

	private static void storeTrustedCertificate(String endpoint) throws IOException, GeneralSecurityException {
		X509Certificate certificate = getCertificate(endpoint);
		if (certificate == null) {
			throw new GeneralSecurityException(endpoint + " presented no certificate");
		}
		synchronized (CertificateMaterialLock.get()) {
			File file = new File("tomcat/cert/truststore");
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			if (file.isFile()) {
				try (InputStream in = Files.newInputStream(file.toPath())) {
					trustStore.load(in, null);
				}
			} else {
				trustStore.load(null, null);
			}
			trustStore.setCertificateEntry(URI.create(endpoint.contains("://") ? endpoint : "https://" + endpoint).getHost(), certificate);
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			trustStore.store(out, new char[0]);
			writeFileAtomically(file, out.toByteArray());
		}
	}
}
