package com.company.product.direct.server.util.web;

/**
 * Adds the security headers every page and call response carries.
 */
public final class HttpHeaderUtils {

    /**
     * Browsers keep to HTTPS for a year, subdomains included.
     */
    static final String STRICT_TRANSPORT_SECURITY = "max-age=31536000; includeSubDomains";

    private HttpHeaderUtils() {
    }

    public static void addStrictTransportSecurityHeader(AddHeaderAware response) {
        response.addHeader("Strict-Transport-Security", STRICT_TRANSPORT_SECURITY);
    }

    /**
     * Blocks reflected scripts, content sniffing and framing by other sites.
     */
    public static void addXssProtectionHeaders(AddHeaderAware response) {
        response.addHeader("X-XSS-Protection", "1; mode=block");
        response.addHeader("X-Content-Type-Options", "nosniff");
        response.addHeader("X-Frame-Options", "SAMEORIGIN");
    }
}
