/*
 * Produces and checks Base64-encoded HMAC-SHA256 signatures that bind an allocated license to a
 * tenant, an st and a client deployment uuid, and signs the retention state kept for a
 * disconnected lease. Each sign method builds a canonical text payload of key=value lines in a
 * fixed order and MACs it with the shared secret. Each validity check rebuilds the same payload
 * from the supplied values and compares the result with MessageDigest.isEqual. The retention-state
 * payload embeds the license signature, so a state signature holds only for that one signed
 * license. A deterministic uuid for an allocated license is also derived here.
 */
package com.company.product.services.msp.shared.license;

import com.company.product.api.licensing.model.ProductLicense;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class MspAllocatedLicenseSignatureUtils {

    private static final String HMAC_ALGORITHM = "HmacSHA256";

    private static final String ALLOCATED_LICENSE_UUID_NAMESPACE = "msp-allocated-license";

    private MspAllocatedLicenseSignatureUtils() {
    }

    /**
     * Signs without a retentionHours line, so its signatures verify only with the isValid overload
     * that also takes no retention hours. The license and its properties map must be non-null and
     * the secret non-empty, because this method does not check them and payload or key building
     * throws instead.
     */
    public static String sign(final ProductLicense productLicense, final String tenantUuid, final String stUuid,
                              final String clientDeploymentUuid, final String signingSecret) throws Exception {
        return calculateSignature(productLicense, null, tenantUuid, stUuid, clientDeploymentUuid, signingSecret);
    }

    /**
     * Adds a retentionHours line after the deployment uuid, so changing the retention period
     * changes the signature.
     */
    public static String sign(final ProductLicense productLicense, final int disconnectedLeaseRetentionPeriodHours,
                              final String tenantUuid, final String stUuid, final String clientDeploymentUuid,
                              final String signingSecret) throws Exception {
        return calculateSignature(productLicense, disconnectedLeaseRetentionPeriodHours, tenantUuid, stUuid,
                clientDeploymentUuid, signingSecret);
    }

    public static boolean isValid(final ProductLicense productLicense, final String signature, final String tenantUuid,
                                  final String stUuid, final String clientDeploymentUuid, final String signingSecret)
            throws Exception {
        // Rejects missing input up front and returns false, instead of letting payload building or
        // key setup throw.
        if (productLicense == null || productLicense.getProperties() == null || isEmpty(signature)
                || isEmpty(signingSecret)) {
            return false;
        }
        final String expectedSignature = calculateSignature(productLicense, null, tenantUuid, stUuid,
                clientDeploymentUuid, signingSecret);
        return isEqual(signature, expectedSignature);
    }

    public static boolean isValid(final ProductLicense productLicense, final String signature,
                                  final int disconnectedLeaseRetentionPeriodHours, final String tenantUuid,
                                  final String stUuid, final String clientDeploymentUuid, final String signingSecret)
            throws Exception {
        if (productLicense == null || productLicense.getProperties() == null || isEmpty(signature)
                || isEmpty(signingSecret)) {
            return false;
        }
        final String expectedSignature = calculateSignature(productLicense, disconnectedLeaseRetentionPeriodHours,
                tenantUuid, stUuid, clientDeploymentUuid, signingSecret);
        return isEqual(signature, expectedSignature);
    }

    public static String signRetentionState(final String licenseUuid, final String licenseSignature,
                                            final int retentionHours, final long disconnectedAtMillis,
                                            final long expiresAtMillis, final long lastObservedAtMillis,
                                            final String tenantUuid, final String stUuid,
                                            final String clientDeploymentUuid, final String signingSecret)
            throws Exception {
        final String payload = createRetentionStatePayload(licenseUuid, licenseSignature, retentionHours,
                disconnectedAtMillis, expiresAtMillis, lastObservedAtMillis, tenantUuid, stUuid, clientDeploymentUuid);
        return calculateSignature(payload, signingSecret);
    }

    public static boolean isRetentionStateValid(final String stateSignature, final String licenseUuid,
                                               final String licenseSignature, final int retentionHours,
                                               final long disconnectedAtMillis, final long expiresAtMillis,
                                               final long lastObservedAtMillis, final String tenantUuid,
                                               final String stUuid, final String clientDeploymentUuid,
                                               final String signingSecret) throws Exception {
        if (isEmpty(stateSignature) || isEmpty(signingSecret)) {
            return false;
        }
        // Recomputes through signRetentionState with the same arguments, so every timestamp and
        // the retention hours must match exactly for the state to verify.
        final String expectedSignature = signRetentionState(licenseUuid, licenseSignature, retentionHours,
                disconnectedAtMillis, expiresAtMillis, lastObservedAtMillis, tenantUuid, stUuid,
                clientDeploymentUuid, signingSecret);
        return isEqual(stateSignature, expectedSignature);
    }

    /**
     * Name-based (MD5, version 3) UUID: the same tenant and license uuid always give the same
     * result, and a null tenant, license or license uuid counts as empty. Example: tenant 't1' and
     * license uuid 'L' hash the name 'msp-allocated-license:t1:L'.
     */
    public static String createAllocatedLicenseUuid(final ProductLicense productLicense, final String tenantUuid) {
        final String name = ALLOCATED_LICENSE_UUID_NAMESPACE + ":" + normalize(tenantUuid) + ":"
                + normalize(productLicense != null ? productLicense.getUuid() : null);
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String calculateSignature(final ProductLicense productLicense, final Integer disconnectedLeaseRetentionPeriodHours,
                                             final String tenantUuid, final String stUuid,
                                             final String clientDeploymentUuid, final String signingSecret) throws Exception {
        final String payload = createCanonicalPayload(productLicense, disconnectedLeaseRetentionPeriodHours, tenantUuid,
                stUuid, clientDeploymentUuid);
        return calculateSignature(payload, signingSecret);
    }

    private static String calculateSignature(final String payload, final String signingSecret) throws Exception {
        // A new Mac is created per call because Mac instances carry state and are not thread-safe.
        // The secret's UTF-8 bytes are the key, and an empty secret makes SecretKeySpec throw.
        final Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(new SecretKeySpec(signingSecret.getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM));
        return Base64.getEncoder().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    private static String createCanonicalPayload(final ProductLicense productLicense,
                                                 final Integer disconnectedLeaseRetentionPeriodHours,
                                                 final String tenantUuid, final String stUuid,
                                                 final String clientDeploymentUuid) {
        final StringBuilder payload = new StringBuilder();
        // The order and key names of these lines are part of the signature: reordering, renaming
        // or adding a field changes every signature and makes all stored ones fail to verify.
        append(payload, "tenantUuid", normalize(tenantUuid));
        append(payload, "stUuid", normalize(stUuid));
        append(payload, "clientDeploymentUuid", normalize(clientDeploymentUuid));
        if (disconnectedLeaseRetentionPeriodHours != null) {
            append(payload, "retentionHours", disconnectedLeaseRetentionPeriodHours);
        }
        // Null license fields become empty values in append, so a null field and an empty string
        // sign the same.
        append(payload, "uuid", productLicense.getUuid());
        append(payload, "formatVersion", productLicense.getFormatVersion());
        append(payload, "ownerName", productLicense.getOwnerName());
        append(payload, "type", productLicense.getRawType());
        append(payload, "purpose", productLicense.getPurpose());
        append(payload, "vendor", productLicense.getVendor());
        append(payload, "productUuid", productLicense.getProductUuid());
        append(payload, "productVersion", productLicense.getProductVersion());
        append(payload, "description", productLicense.getDescription());
        // Creation time enters as epoch milliseconds in decimal, or as an empty value when absent.
        append(payload, "created", productLicense.getCreated() != null ? String.valueOf(productLicense.getCreated().getMillis()) : null);

        // Sorting by key makes the payload independent of the properties map's iteration order.
        final Map<String, String> sortedProperties = new TreeMap<>(productLicense.getProperties());
        for (final Map.Entry<String, String> property : sortedProperties.entrySet()) {
            append(payload, "property:" + property.getKey(), property.getValue());
        }
        return payload.toString();
    }

    private static String createRetentionStatePayload(final String licenseUuid, final String licenseSignature,
                                                      final int retentionHours, final long disconnectedAtMillis,
                                                      final long expiresAtMillis, final long lastObservedAtMillis,
                                                      final String tenantUuid, final String stUuid,
                                                      final String clientDeploymentUuid) {
        final StringBuilder payload = new StringBuilder();
        append(payload, "tenantUuid", normalize(tenantUuid));
        append(payload, "stUuid", normalize(stUuid));
        append(payload, "clientDeploymentUuid", normalize(clientDeploymentUuid));
        append(payload, "licenseUuid", normalize(licenseUuid));
        // Including the license signature ties this state to one signed license, so a re-signed
        // license needs a new state signature.
        append(payload, "licenseSignature", normalize(licenseSignature));
        append(payload, "retentionHours", retentionHours);
        append(payload, "disconnectedAtMillis", disconnectedAtMillis);
        append(payload, "expiresAtMillis", expiresAtMillis);
        append(payload, "lastObservedAtMillis", lastObservedAtMillis);
        return payload.toString();
    }

    private static void append(final StringBuilder payload, final String key, final Object value) {
        // Each field is written as key=value followed by a newline, with null values written as
        // empty.
        payload.append(key).append('=').append(value != null ? value : "").append('\n');
    }

    private static String normalize(final String value) {
        return value != null ? value : "";
    }

    private static boolean isEqual(final String expected, final String actual) {
        // Returns false if either side is null. MessageDigest.isEqual does not stop at the first
        // differing byte, so timing does not reveal how much of a signature matched.
        if (expected == null || actual == null) {
            return false;
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), actual.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }
}
