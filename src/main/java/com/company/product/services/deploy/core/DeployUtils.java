package com.company.product.services.deploy.core;

import com.company.product.services.deploy.core.call.CertificatePair;
import com.company.product.services.settings.VersionComparator;
import com.company.product.utils.certificate.CertificateUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.security.auth.x500.X500PrivateCredential;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Helpers of the deployments: the id and pre-shared key that identify a deployed transporter or
 * agent (an id of 16 bytes followed by a key of 32 bytes), hex coding, passwords and
 * certificates.
 */
public final class DeployUtils {

    public static final int ID_LENGTH = 16;

    public static final int KEY_LENGTH = 32;

    private static final int PASSWORD_LENGTH = 20;

    private static final String PASSWORD_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private static final String[] ACCESS_DENIED_MARKERS = {"access is denied", "access denied", "status_access_denied",
            "permission denied"};

    private static final SecureRandom RANDOM = new SecureRandom();

    private DeployUtils() {
    }

    public static byte[] generateId() {
        return randomBytes(ID_LENGTH);
    }

    public static byte[] generateIdAndKey() {
        return concatIdAndKey(generateId(), randomBytes(KEY_LENGTH));
    }

    public static byte[] concatIdAndKey(byte[] id, byte[] key) {
        byte[] idAndKey = Arrays.copyOf(id, id.length + key.length);
        System.arraycopy(key, 0, idAndKey, id.length, key.length);
        return idAndKey;
    }

    public static boolean containsId(byte[] content) {
        return content != null && content.length >= ID_LENGTH;
    }

    public static boolean containsIdAndKey(byte[] content) {
        return content != null && content.length >= ID_LENGTH + KEY_LENGTH;
    }

    public static byte[] extractId(byte[] idAndKey) {
        return Arrays.copyOf(idAndKey, ID_LENGTH);
    }

    public static byte[] extractKey(byte[] idAndKey) {
        return Arrays.copyOfRange(idAndKey, ID_LENGTH, ID_LENGTH + KEY_LENGTH);
    }

    /**
     * The id as upper-case hex, the form under which the transporter reports it.
     */
    public static String convertIdByteToString(byte[] id) {
        return encodeHex(id).toUpperCase(Locale.ROOT);
    }

    public static String encodeHex(byte[] bytes) {
        return bytes == null ? null : Hex.encodeHexString(bytes);
    }

    /**
     * Null for null; a string that is not hex raises IllegalArgumentException.
     */
    public static byte[] decodeHex(String hex) {
        if (hex == null) {
            return null;
        }
        try {
            return Hex.decodeHex(hex.toCharArray());
        } catch (DecoderException e) {
            throw new IllegalArgumentException("not a hex string", e);
        }
    }

    /**
     * A random password of letters and digits that cannot be confused with each other.
     */
    public static String generatePassword() {
        StringBuilder password = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            password.append(PASSWORD_CHARACTERS.charAt(RANDOM.nextInt(PASSWORD_CHARACTERS.length())));
        }
        return password.toString();
    }

    /**
     * A new self-signed certificate of the subject, issued by the issuer, with its key; the pem
     * holds the certificate followed by the key.
     */
    public static CertificatePair generateCertificate(String subject, String issuer) throws Exception {
        X500PrivateCredential credential = CertificateUtils.createRootCredential("CN=" + subject, "CN=" + issuer, subject);
        String pem = CertificateUtils.toPem(credential.getCertificate()) + CertificateUtils.toPem(credential.getPrivateKey());
        byte[] fingerprint = MessageDigest.getInstance("SHA-1").digest(credential.getCertificate().getEncoded());
        return new CertificatePair(pem, fingerprint);
    }

    /**
     * Whether the throwable or one of its causes reports a refused access.
     */
    public static boolean isAccessDeniedException(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            String message = cause.getMessage() == null ? "" : cause.getMessage().toLowerCase(Locale.ROOT);
            for (String marker : ACCESS_DENIED_MARKERS) {
                if (message.contains(marker)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The release whose installers put a universal transporter on physical machines; the agents
     * installed by earlier releases are physical transporters.
     */
    private static final String UNIVERSAL_TRANSPORTER_RELEASE_VERSION = "10.8.0";

    /**
     * Whether a transporter reporting this version is a physical transporter (the agent installed
     * on physical machines before the universal transporter). An unknown version is not.
     */
    public static boolean isPhysicalTransporter(String version) {
        return version != null && VersionComparator.compare(version, UNIVERSAL_TRANSPORTER_RELEASE_VERSION, 3) < 0;
    }

    /**
     * The markers that the builds of the transporter for NAS devices carry in their version.
     */
    private static final String[] NAS_VERSION_MARKERS = {"nas", "synology", "qnap", "asustor", "terramaster"};

    /**
     * Whether a transporter reporting this version is the build for a NAS device (its version
     * names the NAS platform). An unknown version is not.
     */
    public static boolean isNasTransporter(String version) {
        if (version == null) {
            return false;
        }
        String lower = version.toLowerCase(Locale.ROOT);
        for (String marker : NAS_VERSION_MARKERS) {
            if (lower.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
