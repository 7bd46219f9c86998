package com.company.product.hypervisors.backblaze.discovery.core.util;

/**
 * Addresses of the Backblaze B2 S3-compatible API.
 */
public class BackblazeUtils {

    public static final String DOMAIN = "backblazeb2.com";

    /**
     * The S3 host of a B2 region, e.g. "s3.us-west-001.backblazeb2.com".
     */
    public static String getS3Host(String region) {
        return "s3." + region + "." + DOMAIN;
    }

    /**
     * The repository address of a bucket: the S3 host followed by the bucket name, with the
     * "backblaze://" scheme in front when withScheme is set.
     */
    public static String createEndpointAddress(String region, String bucket, boolean withScheme) {
        return (withScheme ? "backblaze://" : "") + getS3Host(region) + "/" + bucket;
    }

    /**
     * The B2 region named in an S3 API URL such as "https://s3.us-west-001.backblazeb2.com", or null
     * when the URL is not one.
     */
    public static String getRegionFromS3ApiUrl(String s3ApiUrl) {
        if (s3ApiUrl == null) {
            return null;
        }
        String host = s3ApiUrl.replaceFirst("^[a-zA-Z]+://", "");
        int start = host.indexOf("s3.");
        int end = host.indexOf("." + DOMAIN);
        return start == 0 && end > start + 3 ? host.substring(start + 3, end) : null;
    }
}
