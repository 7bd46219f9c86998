// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.backup.remote;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Helpers for the addresses of remote backup storage.
 */
public final class BackupProtocolUtils {
    /** Synology C2 Object Storage serves S3 at &lt;region&gt;.s3.synologyc2.net. */
    private static final String SYNOLOGY_C2_DOMAIN = ".synologyc2.net";

    private BackupProtocolUtils() {
    }

    /**
     * True when the host of an "s3://host[:port]/..." address belongs to Synology C2.
     */
    public static boolean isSynologyC2Host(String url) {
        if (url == null) {
            return false;
        }
        String host;
        try {
            host = new URI(url.trim()).getHost();
        } catch (URISyntaxException e) {
            return false;
        }
        return host != null && host.toLowerCase(Locale.ROOT).endsWith(SYNOLOGY_C2_DOMAIN);
    }
}
