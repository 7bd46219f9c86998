package com.company.product.services.home.server;

import com.company.product.services.home.server.call.EncryptDataChunkResponse;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.springframework.stereotype.Service;

/**
 * Prepares what the browser sends to the maker's home server.
 */
@Service
public class CallHomeDialogService implements TenantLifecycleAware {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();

    /**
     * Encrypts data with a new AES-256 key, in GCM mode.
     */
    public EncryptDataChunkResponse encryptDataChunk(byte[] data) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256, random);
        SecretKey key = generator.generateKey();
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(data);
        byte[] result = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
        return new EncryptDataChunkResponse()
                .setEncryptedData(Base64.getEncoder().encodeToString(result))
                .setEncryptionKey(Base64.getEncoder().encodeToString(key.getEncoded()));
    }
}
