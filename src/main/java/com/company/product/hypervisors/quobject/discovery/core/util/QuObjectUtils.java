package com.company.product.hypervisors.quobject.discovery.core.util;

import com.company.product.hypervisors.quobject.constants.QuObjectConstants;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.xml.sax.SAXParseException;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.core.retry.RetryUtils;
import software.amazon.awssdk.core.retry.conditions.AndRetryCondition;
import software.amazon.awssdk.core.retry.conditions.RetryCondition;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Helper methods for QuObject S3 clients, endpoints and error classification.
 */
@UtilityClass
public class QuObjectUtils {
    /**
     * Enabled bucket Object Lock status
     */
    private static final String S3_OBJECT_LOCK_ENABLED_STATUS = "ENABLED";
    /**
     * The maximum number of re-try attempts for failed requests
     */
    private static final int MAX_ERROR_RETRY = 7;

    /**
     * These codes are matched case-insensitively against the service error code.
     */
    private static final Set<String> INCORRECT_TIMESTAMP_ERROR_CODES = Set.of("RequestTimeTooSkewed",
            "RequestExpired", "RequestInTheFuture");

    private static final int MIN_PORT = 1;
    private static final int MAX_PORT = 65535;

    /**
     * This is the value URL.getPort() returns when the URL names no port.
     */
    private static final int UNDEFINED_PORT = -1;

    /**
     * @return default region ID
     */
    public static String getDefaultRegion() {
        return QuObjectConstants.DEFAULT_REGION;
    }

    /**
     * Converts endpoint and bucket id into a unique address
     *
     * @param region   region id
     * @param endpoint QuObject endpoint URL
     * @param bucket   bucket id
     * @return String with endpoint address
     */
    public static String createEndpointAddress(final String region, final String endpoint, final String bucket) {
        String[] domainArr = endpoint.split("//");
        String domain = domainArr[domainArr.length - 1];
        return "quobjects://" + domain + "/" + bucket + ";" + region;
    }

    public static S3Client createS3Client(final String accessKey, final String secretAccessKey, final String endPoint,
            final String regionId) {
        // Path-style addressing puts the bucket in the request path rather than the host name.
        // numRetries counts retries, so a request can run up to eight times in total. A malformed
        // endpoint makes URI.create throw IllegalArgumentException.
        return S3Client.builder()
                .credentialsProvider(StaticCredentialsProvider
                        .create(AwsBasicCredentials.create(accessKey, secretAccessKey)))
                .overrideConfiguration(ClientOverrideConfiguration.builder()
                        .retryPolicy(RetryPolicy.builder().numRetries(MAX_ERROR_RETRY)
                                .retryCondition(retryConditionWithoutClockSkewCorrection()).build())
                        .build())
                .endpointOverride(URI.create(endPoint)).region(Region.of(regionId)).forcePathStyle(true).build();
    }

    /**
     *
     * @return default {@link RetryCondition} without clock skew correction implementation.
     */
    public static RetryCondition retryConditionWithoutClockSkewCorrection() {
        // A retry happens only when the default condition allows it and the failure is not a clock
        // skew error, so skew errors are never retried and reach the caller after the first
        // attempt.
        return AndRetryCondition.create(RetryCondition.defaultRetryCondition(),
                context -> !RetryUtils.isClockSkewException(context.exception()));
    }

    /**
     * Checks if the forbidden error is received.
     *
     * @param t Throwable got associated with an error
     * @return true if forbidden error is received
     */
    public static boolean isForbiddenException(final Throwable t) {
        // This compares the error code text, not the HTTP status.
        // isInsufficientPermissionsS3Exception checks only the status.
        return t instanceof S3Exception && ((S3Exception) t).awsErrorDetails() != null
                && ((S3Exception) t).awsErrorDetails().errorCode() != null
                && ((S3Exception) t).awsErrorDetails().errorCode().equalsIgnoreCase("403 Forbidden");
    }

    /**
     * Checks if incorrect timestamps error is received.
     *
     * @param t Throwable got associated with an error
     * @return true if incorrect timestamp error is received
     */
    public static boolean isIncorrectTimestampException(final Throwable t) {
        if (t instanceof AwsServiceException && ((AwsServiceException) t).awsErrorDetails() != null) {
            String errorCode = ((AwsServiceException) t).awsErrorDetails().errorCode();
            // A null error code matches nothing, because equalsIgnoreCase(null) is false.
            return INCORRECT_TIMESTAMP_ERROR_CODES.stream()
                    .anyMatch(code -> code.equalsIgnoreCase(errorCode));
        }

        return false;
    }

    /**
     * Checks if insufficient permission S3 exception is received.If response code
     * is 403
     *
     * @param t Throwable got associated with an error
     * @return true if insufficient permission S3 exception is received
     */
    public static boolean isInsufficientPermissionsS3Exception(final Throwable t) {
        if (!(t instanceof AwsServiceException)) {
            return false;
        }
        // Any 403 counts, whatever the error code.
        int statusCode = ((AwsServiceException) t).statusCode();
        return statusCode == 403;
    }

    /**
     * Checks if AccessDenied exception is received.If response code is 403 and error code
     * is AccessDenied
     *
     * @param t Throwable got associated with an error
     * @return true if AccessDenied exception is received
     */
    public static boolean isAccessDeniedException(final Throwable t) {
        return (t instanceof AwsServiceException) && ((AwsServiceException) t).statusCode() == 403
                && ((AwsServiceException) t).awsErrorDetails() != null
                && "AccessDenied".equalsIgnoreCase(((AwsServiceException) t).awsErrorDetails().errorCode());
    }

    /**
     * Checks if not authorized error is received.If the message mentions response code 401.
     *
     * @param t Throwable got associated with an error
     * @return true if not authorized error is received
     */
    public static boolean isNotAuthorizedException(final Throwable t) {
        // This depends on the message text and throws NullPointerException when the message is
        // null.
        return t.getMessage().toLowerCase().contains("response code: 401");
    }

    /**
     * Checks if insufficient permissions error is received.If the message mentions response code 403.
     *
     * @param t Throwable got associated with an error
     * @return true if insufficient permissions error is received
     */
    public static boolean isInsufficientPermissionsException(final Throwable t) {
        return t.getMessage().toLowerCase().contains("response code: 403");
    }

    /**
     * Checks if Object Lock is assigned for a bucket.
     *
     * @param objectLockConfigurationResult Response object for Get Object Lock bucket request
     * @return true if Object Lock is assigned for a bucket.
     */
    public static boolean isObjectLockSupported(final GetObjectLockConfigurationResponse objectLockConfigurationResult) {
        if (objectLockConfigurationResult != null && objectLockConfigurationResult.objectLockConfiguration() != null) {
            // A null or unrecognised status string yields false.
            return S3_OBJECT_LOCK_ENABLED_STATUS.equalsIgnoreCase(
                    objectLockConfigurationResult.objectLockConfiguration().objectLockEnabledAsString());
        }
        return false;
    }

    /**
     * Checks if exception received from {@link S3Client}.Error code is ObjectLockConfigurationNotFoundError and returned
     * response code is 404.
     *
     * @param t Throwable got associated with an error
     * @return true if Object Lock configuration was not found
     */
    public static boolean isObjectLockConfigurationNotFoundException(final Throwable t) {
        return t instanceof AwsServiceException && ((AwsServiceException) t).awsErrorDetails() != null
                && ((AwsServiceException) t).awsErrorDetails().errorCode() != null
                && ((AwsServiceException) t).awsErrorDetails().errorCode()
                        .equalsIgnoreCase("ObjectLockConfigurationNotFoundError")
                && ((AwsServiceException) t).statusCode() == 404;
    }

    /**
     * Checks if invalid endpoint error is received.
     *
     * @param t Throwable got associated with an error
     * @return true if invalid endpoint error is received
     */
    public static boolean isInvalidEndpointException(final Throwable t) {
        // An unparseable XML response marks the endpoint as invalid. A 404 here also matches
        // ObjectLockConfigurationNotFoundError, so that case has to be tested first wherever both
        // apply.
        if (t instanceof SAXParseException) {
            return true;
        }
        return t instanceof AwsServiceException && (((AwsServiceException) t).statusCode() == 302
                || ((AwsServiceException) t).statusCode() == 404);
    }

    /**
     * Checks if invalid certificate error is received.
     *
     * @param t Throwable got associated with an error
     * @return true if invalid certificate error is received
     */
    public static boolean isInvalidCertificateException(final Throwable t) {
        if (t instanceof SdkClientException) {
            // This depends on the message text. A null message throws NullPointerException.
            if (t.getMessage().toLowerCase().contains("unable to find valid certification")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidProtocol(final String endpoint) {
        return (endpoint.startsWith("http://") || endpoint.startsWith("https://")) && !endpoint.endsWith("/");
    }

    /**
     * Checks if end-point is valid.Valid end-point has protocol+domain+port? and not ends with /.
     *
     * @param endpoint end-point to check
     * @return true if endpoint is valid
     */
    public static boolean isValidEndpointFormat(final String endpoint) {
        if (endpoint == null || !QuObjectUtils.isValidProtocol(endpoint)) {
            return false;
        }
        try {
            final URL url = new URL(endpoint);
            final int port = url.getPort();
            return url.getHost() != null && !url.getHost().isEmpty()
                    && (port == UNDEFINED_PORT || (port >= MIN_PORT && port <= MAX_PORT));
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     *
     * @param endpoint QuObject endpoint URL
     * @return first X.509 certificate of the endpoint or null if there is none
     */
    public static X509Certificate getEndpointCertificate(final String endpoint) throws IOException {
        final HttpsURLConnection connection = (HttpsURLConnection) new URL(endpoint).openConnection();
        try {
            connection.connect();
            // The server's own certificate comes first in the chain.
            for (Certificate certificate : connection.getServerCertificates()) {
                if (certificate instanceof X509Certificate) {
                    return (X509Certificate) certificate;
                }
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    public static boolean isHandshakeException(final Throwable t) {
        // The whole cause chain is searched, so a wrapped SSLException also counts.
        return ExceptionUtils.indexOfType(t, SSLException.class) >= 0;
    }

    private static boolean isAuthorizationHeaderMalformedException(final Throwable t) {
        // Both the error code and status 400 must match.
        return t instanceof S3Exception && ((S3Exception) t).awsErrorDetails() != null
                && ((S3Exception) t).awsErrorDetails().errorCode() != null
                && ((S3Exception) t).awsErrorDetails().errorCode().equalsIgnoreCase("AuthorizationHeaderMalformed")
                && ((S3Exception) t).statusCode() == 400;
    }

    /**
     * Extracts the expected region from an AuthorizationHeaderMalformed error message.
     *
     * @return detected region or null if it can't be detected
     */
    public static String detectRegionFromException(final Throwable t, final String defaultRegion) {
        if (isAuthorizationHeaderMalformedException(t)) {
            // Requires a non-null message, since getMessage() is dereferenced without a check.
            if (t.getMessage().contains("expecting 'US'")) {
                return "US";
            }
            if (t.getMessage().contains("the region '" + defaultRegion + "' is wrong")) {
                // Index 3 is the text between the third and fourth quote. For "the region 'a' is
                // wrong; expecting 'b' (x)" the parts are "the region ", "a", " is wrong;
                // expecting ", "b", " (x)", giving "b". At least five parts are needed, so text
                // must follow the fourth quote.
                String[] arrMessage = t.getMessage().split("'");
                if (arrMessage.length > 4) {
                    return arrMessage[3];
                }
            }
        }
        return null;
    }
}
