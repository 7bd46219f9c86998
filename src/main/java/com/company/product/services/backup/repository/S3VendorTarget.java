package com.company.product.services.backup.repository;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.services.backup.repository.model.BackupRepository;

/**
 * Resolves the address that {@link S3VendorDetector} probes for a repository: the repository's
 * {@code s3://} path with its scheme replaced by {@code http://} or {@code https://}.
 */
public final class S3VendorTarget {
    private static final String S3_PREFIX = "s3://";

    private S3VendorTarget() {
    }

    /**
     * @return the probe target of the repository, or {@code null} when the repository is not
     *         S3-compatible, has no {@code s3://} path, or, without a CA certificate, has no
     *         discovered bucket. {@code http://} is used when neither a CA certificate nor a pinned
     *         key is configured, otherwise {@code https://}.
     */
    public static String of(BackupRepository br, boolean desired) {
        // desired selects only the pending type and path. The CA-certificate flag, bucket and
        // pinned key are always read from the current fields.
        BackupRepository.TYPE type = desired ? br.getTypeDesired() : br.getType();
        String path = desired ? br.getPathDesired() : br.getPath();
        if (type != BackupRepository.TYPE.S3_COMPATIBLE || path == null || !path.startsWith(S3_PREFIX)) {
            return null;
        }
        boolean useCaCertificate = Boolean.TRUE.equals(br.getS3UseCaCertificate());
        String pinnedKey = null;
        if (!useCaCertificate) {
            S3CompatibleBucket bucket = br.getS3CompatibleBucket();
            // The current type is checked here even when desired is true, so a pending switch to
            // S3-compatible yields no target until it is applied.
            boolean discovered = br.getType() == BackupRepository.TYPE.S3_COMPATIBLE && bucket != null
                    && bucket.getRegion() != null && bucket.getRegion().getDiscoveryItem() != null;
            if (!discovered) {
                return null;
            }
            pinnedKey = br.getPinnedKey();
        }
        boolean http = !useCaCertificate && (pinnedKey == null || pinnedKey.isEmpty());
        return (http ? "http://" : "https://") + path.substring(S3_PREFIX.length());
    }
}
