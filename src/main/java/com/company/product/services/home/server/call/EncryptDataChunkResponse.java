package com.company.product.services.home.server.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Data encrypted for the maker's home server, with the key that decrypts it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EncryptDataChunkResponse {
    /**
     * Base64-encoded: the IV, then the AES-GCM cipher text.
     */
    private String encryptedData;
    /**
     * The AES key, Base64-encoded.
     */
    private String encryptionKey;
}
