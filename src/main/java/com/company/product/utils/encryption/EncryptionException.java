package com.company.product.utils.encryption;

/**
 * Data could not be encrypted or decrypted.
 */
public class EncryptionException extends Exception {

	public EncryptionException(String message) {
		super(message);
	}

	public EncryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
