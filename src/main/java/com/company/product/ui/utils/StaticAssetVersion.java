package com.company.product.ui.utils;

import com.company.product.services.util.version.VersionService;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Version keys used as query string of long-cacheable static asset URLs.
 * <p>
 * The hidden key is generated randomly once per class load, so it changes with every restart.
 */
public final class StaticAssetVersion {

    // Shared among all its readers, so a stamped asset URL and the later request for it agree.
    private static final String HIDDEN_VERSION_KEY = newHiddenVersionKey();

    private StaticAssetVersion() {
    }

    /**
     * The key runtime resource URLs are stamped with.
     */
    public static String hiddenVersionKey() {
        return HIDDEN_VERSION_KEY;
    }

    /**
     * Whether the query string is the hidden key or the current product version.
     * Null and empty keys are rejected.
     */
    public static boolean isCurrentKey(String key) {
        // Either key qualifies, so URLs stamped with the hidden key and URLs stamped with the
        // product version are both accepted.
        return key != null && !key.isEmpty() && (key.equals(HIDDEN_VERSION_KEY) || key.equals(VersionService.getProductVersion().getVersion()));
    }

    private static String newHiddenVersionKey() {
        // 8 random bytes give 16 lowercase hex characters, which need no escaping in a query
        // string.
        final byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
