package com.company.product.utils.encryption;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Password based encryption, and checks of the encryption of backups.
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

	/**
	 * Whether the backup is encrypted.
	 */
	public static boolean isExistingEncryptionCondition(BackupEncryptionInfo info) {
		return info != null && info.isUseBackupEncryption();
	}

	/**
	 * Whether the backup is encrypted but lacks the key material needed to decrypt it.
	 */
	public static boolean isCorruptedSavepoint(BackupEncryptionInfo info) {
		return isExistingEncryptionCondition(info)
				&& (StringUtils.isEmpty(info.getHash()) || StringUtils.isEmpty(info.getSalt()) || StringUtils.isEmpty(info.getIv()));
	}

	/**
	 * Whether the encryption of the backup names no key of a key management service.
	 */
	public static boolean isEmptyKmsKeyInfo(BackupEncryptionInfo info) {
		return info == null || info.getKmsUuid() == null || StringUtils.isEmpty(info.getKHash());
	}
}
