package com.company.product.hypervisors.aws.discovery.core.util;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;

/**
 * Helpers for AWS endpoints, clients and service errors.
 */
public class AwsUtils {

    public static final String ARCHITECTURE_X86_64 = "x86_64";

    public static final String ARCHITECTURE_ARM64 = "arm64";

    /**
     * Instance families on Graviton (ARM) processors: "a1", and families with a "g" after the
     * generation digit, such as "t4g", "m6gd" or "c7gn".
     */
    private static final Pattern ARM_FAMILY = Pattern.compile("^(a1|[a-z]+\\d+[a-z]*g[a-z]*)$");

    private static final DateTimeFormatter HTTP_DATE = DateTimeFormat
            .forPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'").withZone(DateTimeZone.UTC).withLocale(Locale.US);

    private static final int TIMEOUT_MS = 30000;

    /**
     * The S3 host of a region in the account's partition (the global one when none is known).
     */
    public static String getS3Host(String region, AwsDiscoveryItem.TYPE type) {
        return "s3." + region + "." + (type == null ? AwsDiscoveryItem.TYPE.GLOBAL : type).getDomain();
    }

    /**
     * The repository address prefix of a region: the S3 host followed by "/", with the "s3://"
     * scheme in front when withScheme is set. Callers append the bucket name.
     */
    public static String createEndpointAddress(String region, AwsDiscoveryItem.TYPE type, boolean withScheme) {
        return (withScheme ? "s3://" : "") + getS3Host(region, type) + "/";
    }

    /**
     * The time of the S3 server of the bucket's region, read from the Date header of a request to
     * it; null when the server cannot be reached or sends no valid date.
     */
    public static DateTime getServerTime(Bucket bucket) {
        String host = getS3Host(bucket.getRegion().getUuid(), bucket.getRegion().getDiscoveryItem().getType());
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create("https://" + host + "/").toURL().openConnection();
            try {
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.getResponseCode();
                String date = connection.getHeaderField("Date");
                return date == null ? null : HTTP_DATE.parseDateTime(date);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    public static Ec2Client createAmazonEC2(String accessKey, String secretAccessKey, String region) {
        return Ec2Client.builder()
                .region(Region.of(region))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretAccessKey)))
                .build();
    }

    /**
     * The processor architecture of an instance type such as "t4g.large".
     */
    public static String getInstanceTypeArchitecture(String instanceType) {
        if (instanceType == null) {
            return ARCHITECTURE_X86_64;
        }
        String family = instanceType.split("\\.")[0].toLowerCase(Locale.ROOT);
        return ARM_FAMILY.matcher(family).matches() ? ARCHITECTURE_ARM64 : ARCHITECTURE_X86_64;
    }

    private static String errorCode(Throwable t) {
        return t instanceof AwsServiceException && ((AwsServiceException) t).awsErrorDetails() != null
                ? ((AwsServiceException) t).awsErrorDetails().errorCode()
                : null;
    }

    public static boolean isKeyPairDuplicatedException(Throwable t) {
        return "InvalidKeyPair.Duplicate".equals(errorCode(t));
    }

    /**
     * True for errors saying the credentials are unknown or invalid (HTTP 401, or the codes S3 and
     * EC2 give for a bad key).
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        String code = errorCode(t);
        return (t instanceof AwsServiceException && ((AwsServiceException) t).statusCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
                || "InvalidAccessKeyId".equals(code) || "SignatureDoesNotMatch".equals(code)
                || "AuthFailure".equals(code) || "InvalidClientTokenId".equals(code);
    }

    /**
     * True for errors saying the credentials lack a permission (HTTP 403).
     */
    public static boolean isInsufficientPermissionsException(Throwable t) {
        String code = errorCode(t);
        return (t instanceof AwsServiceException && ((AwsServiceException) t).statusCode() == HttpURLConnection.HTTP_FORBIDDEN
                && !isNotAuthorizedException(t))
                || "UnauthorizedOperation".equals(code) || "AccessDenied".equals(code);
    }
}
