package com.company.product.hypervisors.wasabi.discovery.core.util;

/**
 * Addresses of Wasabi S3 endpoints.
 */
public class WasabiUtils {

    public static final String DEFAULT_DOMAIN = "wasabisys.com";

    /**
     * The repository address prefix of a Wasabi region: the region's S3 host on the account's
     * domain (the default domain when the account names none), followed by "/", with the
     * "wasabi://" scheme in front when withScheme is set. The bucket name is appended by callers.
     */
    public static String createEndpointAddress(String region, String domain, boolean withScheme) {
        String host = "s3." + region + "." + (domain == null || domain.isEmpty() ? DEFAULT_DOMAIN : domain);
        return (withScheme ? "wasabi://" : "") + host + "/";
    }
}
