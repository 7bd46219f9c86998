package com.company.product.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Hashes of files and texts, as lower-case hexadecimal.
 */
public final class HashUtils {

	public enum TYPE {
		MD5("MD5"),
		SHA1("SHA-1"),
		SHA256("SHA-256"),
		SHA512("SHA-512");

		private final String algorithm;

		TYPE(String algorithm) {
			this.algorithm = algorithm;
		}

		public String getAlgorithm() {
			return algorithm;
		}
	}

	private HashUtils() {
	}

	/**
	 * The hash of the content of the file.
	 */
	public static String calculate(File file, TYPE type) throws IOException {
		MessageDigest digest = digest(type);
		try (InputStream in = Files.newInputStream(file.toPath())) {
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
		}
		return byteToHex(digest.digest());
	}

	/**
	 * The hash of the UTF-8 bytes of the text.
	 */
	public static String calculate(String text, TYPE type) {
		return byteToHex(digest(type).digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static MessageDigest digest(TYPE type) {
		try {
			return MessageDigest.getInstance(type.getAlgorithm());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String byteToHex(byte[] bytes) {
		return bytes == null ? null : HexFormat.of().formatHex(bytes);
	}

	public static byte[] hexToByte(String hex) {
		return hex == null ? null : HexFormat.of().parseHex(hex);
	}
}
