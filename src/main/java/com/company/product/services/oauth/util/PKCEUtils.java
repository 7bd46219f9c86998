package com.company.product.services.oauth.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Proof Key for Code Exchange (RFC 7636) for OAuth authorization code flows.
 */
public final class PKCEUtils {

    public static final String METHOD_S256 = "S256";
    public static final String METHOD_PLAIN = "plain";

    /**
     * 32 random bytes give a 43-character verifier, the shortest that RFC 7636 allows.
     */
    private static final int VERIFIER_BYTES = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    private PKCEUtils() {
    }

    /**
     * A code verifier with its challenge; the challenge is the verifier itself with the plain
     * method.
     */
    public record PKCEParameters(String codeVerifier, String codeChallenge, String codeChallengeMethod) {
    }

    /**
     * A new random verifier and its challenge, by SHA-256 (S256) or plain.
     */
    public static PKCEParameters generatePKCEParameters(boolean useS256) throws NoSuchAlgorithmException {
        byte[] bytes = new byte[VERIFIER_BYTES];
        RANDOM.nextBytes(bytes);
        String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        if (!useS256) {
            return new PKCEParameters(verifier, verifier, METHOD_PLAIN);
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return new PKCEParameters(verifier, Base64.getUrlEncoder().withoutPadding().encodeToString(digest), METHOD_S256);
    }
}
