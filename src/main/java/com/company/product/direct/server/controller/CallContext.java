package com.company.product.direct.server.controller;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * The metadata of the call the current thread serves, and the content security policy nonce of
 * the page it renders.
 */
public final class CallContext {

    private static final ThreadLocal<CallMetadata> CALL_METADATA = new ThreadLocal<>();
    private static final ThreadLocal<String> NONCE = new ThreadLocal<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private CallContext() {
    }

    public static CallMetadata getCallMetadata() {
        return CALL_METADATA.get();
    }

    /**
     * Sets the current call's metadata; null clears it.
     */
    public static void setCallMetadata(CallMetadata callMetadata) {
        if (callMetadata == null) {
            CALL_METADATA.remove();
        } else {
            CALL_METADATA.set(callMetadata);
        }
    }

    /**
     * The nonce of the current response, made on first use: 16 random bytes in Base64.
     */
    public static String getNonce() {
        String nonce = NONCE.get();
        if (nonce == null) {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            nonce = Base64.getEncoder().encodeToString(bytes);
            NONCE.set(nonce);
        }
        return nonce;
    }

    /**
     * The nonce of the current response, which the page puts on its scripts; the thread forgets it
     * so the next response gets a new one.
     */
    public static String getNonceAndClear() {
        String nonce = getNonce();
        NONCE.remove();
        return nonce;
    }
}
