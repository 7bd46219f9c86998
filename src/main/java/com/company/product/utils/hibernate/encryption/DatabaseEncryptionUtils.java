package com.company.product.utils.hibernate.encryption;

import com.company.product.PlatformConstants;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts the secrets that the product stores in its databases, with the password of the installation.
 */
public final class DatabaseEncryptionUtils {

	public static final String ALGORITHM = "PBEWithSHA256And256BitAES-CBC-BC";

	private static volatile String password;

	private DatabaseEncryptionUtils() {
	}

	/**
	 * Sets the password of the installation, before any secret is read or written.
	 */
	public static void setPassword(String databasePassword) {
		password = databasePassword;
	}

	private static String password() throws EncryptionException {
		if (password == null) {
			throw new EncryptionException("The database encryption password is not set");
		}
		return password;
	}

	public static byte[] encryptToBytes(String text) throws EncryptionException {
		return EncryptionUtils.encrypt(text.getBytes(StandardCharsets.UTF_8), PlatformConstants.DATABASE_ENCRYPTION_SALT, ALGORITHM, password());
	}

	public static String decryptToString(byte[] encrypted) throws EncryptionException {
		byte[] decrypted = EncryptionUtils.decrypt(encrypted, PlatformConstants.DATABASE_ENCRYPTION_SALT, ALGORITHM, password());
		return new String(decrypted, StandardCharsets.UTF_8);
	}
}
