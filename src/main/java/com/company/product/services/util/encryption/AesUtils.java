package com.company.product.services.util.encryption;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.Getter;

/**
 * AES-256 in CBC mode with a key derived from a password (PBKDF2 with HMAC-SHA256), a 16-byte salt
 * and a 16-byte IV, as used for export bundles, system backups and recovery point passwords.
 */
public final class AesUtils {

    public static final int SALT_LENGTH = 16;
    public static final int IV_LENGTH = 16;
    static final int ITERATIONS = 65536;
    static final int KEY_LENGTH = 256;
    static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final SecureRandom RANDOM = new SecureRandom();

    private AesUtils() {
    }

    /**
     * An initialised cipher with the salt and IV it was made with.
     */
    @Getter
    public static class EncryptionParameters {
        private final Cipher cipher;
        private final byte[] salt;
        private final byte[] iv;

        public EncryptionParameters(Cipher cipher, byte[] salt, byte[] iv) {
            this.cipher = cipher;
            this.salt = salt;
            this.iv = iv;
        }
    }

    /**
     * An encrypting cipher for the password; a null salt or IV is replaced by a random one.
     */
    public static EncryptionParameters encryptPassword(String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        byte[] usedSalt = salt != null ? salt : randomBytes(SALT_LENGTH);
        byte[] usedIv = iv != null ? iv : randomBytes(IV_LENGTH);
        return new EncryptionParameters(createCipher(Cipher.ENCRYPT_MODE, password, usedSalt, usedIv), usedSalt, usedIv);
    }

    /**
     * An encrypting cipher for the password with a random salt and IV.
     */
    public static EncryptionParameters getCipherEncryptWithSalt(String password) throws GeneralSecurityException {
        return encryptPassword(password, null, null);
    }

    public static Cipher getCipherDecryptWithSalt(String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        return createCipher(Cipher.DECRYPT_MODE, password, salt, iv);
    }

    private static Cipher createCipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
        SecretKeySpec key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher;
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
