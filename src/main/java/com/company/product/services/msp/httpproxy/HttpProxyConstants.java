/*
 * Gathers the constants used by the HTTP proxy: version thresholds, header names, a fallback URL
 * template, and patterns for rewriting HTML links and spotting login pages. It also holds enums of
 * rewritable content types and older supported versions. The shared collections are wrapped as
 * unmodifiable.
 */
package com.company.product.services.msp.httpproxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.Getter;

/**
 * A constant file for proxy.
 */
public final class HttpProxyConstants {

    /**
     * The minimum local bprovider version which proxy supports.
     */
    public static final String SUPPORT_FROM_VERSION = "11.3.0";
    public static final long CLIENT_DURATION_LONG = 5000L;
    public static final long CLIENT_DURATION_TOO_LONG = 10000L;
    // Web headers
    public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    /**
     * Fallback address template.
     */
    public static final String DEFAULT_TARGET_URL = "https://{0}:{1}";
    public static final String DEFAULT_HOST = "localhost";
    public static final int WAIT_TIMEOUT = 0;
    /**
     * Header carrying the proxy info.
     */
    public static final String HEADER_HTTP_PROXY = "http-proxy-info";
    public static final String HEADER_REFERER = "Referer";
    public static final String HEADER_SEC_FETCH_SITE = "Sec-Fetch-Site";
    public static final String SEC_FETCH_SITE_SAME_ORIGIN = "same-origin";
    public static final String PREFIX_ROOT = "/";
    public static final String PREFIX_TENANT = "/t/";
    /**
     * Matches href, src or action attributes whose double-quoted value starts with "/" but not
     * "/t/". Group 1 is the attribute name and group 2 is the path after the slash. For example,
     * href="/app/x" gives "app/x", while href="/t/a" does not match.
     */
    public static final Pattern HTML_URL_PATTERN =
        Pattern.compile("(href|src|action)=\"/(?!t/)([^\"]*)\"");
    /**
     * A response with any of these status codes is treated as an expired session. 401 and 403 are
     * standard HTTP codes, and the other two are not.
     */
    public static final Set<Integer> SESSION_EXPIRED_STATUS_CODES = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList(401, 403, 419, 440)));
    /**
     * Matches an opening html tag whose class attribute contains login-body as a whole token,
     * ignoring case. So class="x login-body" matches, but "login-bodyx" does not.
     */
    public static final Pattern LOGIN_PAGE_PATTERN = Pattern.compile(
        "<html\\b[^>]*\\sclass\\s*=\\s*\"(?:[^\"]*\\s)?login-body(?=[\\s\"])",
        Pattern.CASE_INSENSITIVE);
    /**
     * List of features that work differently depending on the bprovider version.
     */
    public static final List<CompatibilityImpactingFeature> COMPATIBILITY_IMPACTING_FEATURES;

    static {
        // The list is filled here and then wrapped, so callers cannot add features at runtime.
        List<CompatibilityImpactingFeature> temp = new ArrayList<>();
        temp.add(new CompatibilityImpactingFeature("Allocate license from master tenant to remote tenants", "11.3.0"));
        COMPATIBILITY_IMPACTING_FEATURES = Collections.unmodifiableList(temp);
    }

    public enum METHOD {
        GET, POST,
    }

    @Getter
    public enum RE_WRITE_CONTENT_TYPE {
        /**
         * The getter returns the MIME type string.
         */
        HTML("text/html"),
        CSS("text/css"),
        ;

        private final String value;

        RE_WRITE_CONTENT_TYPE(final String value) {
            this.value = value;
        }
    }

    @Getter
    public enum SUPPORT_OLD_VERSIONS {

        /**
         * Each constant holds a four-part version, unlike the short form used by
         * SUPPORT_FROM_VERSION.
         */
        V_11_3("11.3.0.109033"),
        V_11_2_1("11.2.1.109082"),
        V_11_2("11.2.0.109083"),
        V_11_1("11.1.0.109081"),
        ;

        private final String value;

        SUPPORT_OLD_VERSIONS(final String value) {
            this.value = value;
        }

    }

    @Getter
    public static final class CompatibilityImpactingFeature {

        /**
         * Feature name.
         */
        private final String name;

        /**
         * Version at which the feature was introduced, in short format such as '11.3.0'.
         */
        private final String introducedShortVersion;

        /**
         * The values are stored without validation, so null is kept as given.
         */
        public CompatibilityImpactingFeature(final String name, final String introducedShortVersion) {
            this.name = name;
            this.introducedShortVersion = introducedShortVersion;
        }

    }
}
