package com.company.product.utils.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;


/**
 * Password based encryption.
 */
public final class EncryptionUtils {

	private static final int PBE_ITERATIONS = 1000;
	private static final int PRESHARED_KEY_ITERATIONS = 65536;
	private static final int PRESHARED_KEY_BITS = 256;

	private EncryptionUtils() {
	}

	/**
	 * The data encrypted with a key derived from the password and the salt, by the password based algorithm.
	 */
	public static byte[] encrypt(byte[] data, byte[] salt, String algorithm, String password) throws EncryptionException {
		return crypt(Cipher.ENCRYPT_MODE, data, salt, algorithm, password);
	}

	/**
	 * The data decrypted with a key derived from the password and the salt, by the password based algorithm.
	 */
	public static byte[] decrypt(byte[] data, byte[] salt, String algorithm, String password) throws EncryptionException {
		return crypt(Cipher.DECRYPT_MODE, data, salt, algorithm, password);
	}

	private static byte[] crypt(int mode, byte[] data, byte[] salt, String algorithm, String password) throws EncryptionException {
		try {
			SecretKey key = SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password.toCharArray()));
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(mode, key, new PBEParameterSpec(salt, PBE_ITERATIONS));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new EncryptionException("Cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " with " + algorithm, e);
		}
	}

	/**
	 * The key that a transporter and the product share, derived from the transporter's master password with its uuid as salt.
	 */
	public static byte[] generatePresharedKey(String uuid, String password) throws EncryptionException {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), uuid.getBytes(StandardCharsets.UTF_8), PRESHARED_KEY_ITERATIONS, PRESHARED_KEY_BITS);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new EncryptionException("Cannot derive the preshared key", e);
		}
	}
}
