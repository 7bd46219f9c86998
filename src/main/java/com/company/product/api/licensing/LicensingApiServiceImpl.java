package com.company.product.api.licensing;

import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.google.gson.JsonParseException;

/**
 * License files hold two lines of Base64: the license, as JSON, and its SHA256withRSA signature. A license is read only once the signature
 * has been verified with the product's public key (X.509, in DER or PEM form).
 */
public class LicensingApiServiceImpl implements LicensingApiService {

	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	@Override
	public ProductLicense readLicense(byte[] licenseFile, InputStream publicKey) throws LicensingApiServiceException {
		String[] lines = new String(licenseFile, StandardCharsets.US_ASCII).trim().split("\\s*\\R\\s*");
		if (lines.length != 2) {
			throw new LicensingApiServiceException("Not a license file");
		}
		try {
			byte[] payload = Base64.getMimeDecoder().decode(lines[0]);
			byte[] signature = Base64.getMimeDecoder().decode(lines[1]);
			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(readPublicKey(publicKey.readAllBytes()));
			verifier.update(payload);
			if (!verifier.verify(signature)) {
				throw new LicensingApiServiceException("The signature of the license does not match");
			}
			return fromJson(payload);
		} catch (IllegalArgumentException | IOException | GeneralSecurityException e) {
			throw new LicensingApiServiceException("Cannot read the license", e);
		}
	}

	@Override
	public byte[] serialize(ProductLicense license, boolean compressed) throws LicensingApiServiceException {
		byte[] json = SerializationUtils.getSharedGsonNonPrettyInstance().toJson(license).getBytes(StandardCharsets.UTF_8);
		if (!compressed) {
			return json;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(json);
		} catch (IOException e) {
			throw new LicensingApiServiceException("Cannot write the license", e);
		}
		return out.toByteArray();
	}

	@Override
	public ProductLicense deserialize(byte[] license, boolean compressed) throws LicensingApiServiceException {
		if (!compressed) {
			return fromJson(license);
		}
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(license))) {
			return fromJson(in.readAllBytes());
		} catch (IOException e) {
			throw new LicensingApiServiceException("Cannot read the license", e);
		}
	}

	@Override
	public PublicKey readPublicKey(byte[] key) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
		String text = new String(key, StandardCharsets.US_ASCII);
		byte[] der = key;
		if (text.contains("-----BEGIN")) {
			der = Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", "").trim());
		}
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
	}

	private static ProductLicense fromJson(byte[] json) throws LicensingApiServiceException {
		try {
			ProductLicense license = SerializationUtils.getSharedGsonNonPrettyInstance()
					.fromJson(new String(json, StandardCharsets.UTF_8), ProductLicense.class);
			if (license == null || license.getUuid() == null) {
				throw new LicensingApiServiceException("The license has no uuid");
			}
			return license;
		} catch (JsonParseException e) {
			throw new LicensingApiServiceException("Cannot read the license", e);
		}
	}
}
