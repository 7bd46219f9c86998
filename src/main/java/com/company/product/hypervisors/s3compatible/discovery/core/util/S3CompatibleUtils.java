/*
 * Stateless helpers for S3-compatible endpoints, built on the AWS SDK v2. They work out a default
 * region from the endpoint text, format endpoint addresses, resolve a host's IP address, and build
 * a configured S3Client. Predicates sort SDK and other exceptions by status code, error code or
 * message text into forbidden, unauthorized, invalid-endpoint, certificate and object-lock cases.
 * detectRegionFromException recovers the expected region from a region-mismatch error, so a caller
 * can retry with the right region.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.util;

import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.xml.sax.SAXParseException;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectLockConfigurationResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

public final class S3CompatibleUtils {

    /**
     * The object-lock status is compared case-insensitively, so enabled in any letter case counts.
     */
    private static final String S3_OBJECT_LOCK_ENABLED_STATUS = "ENABLED";
    private static final int MAX_ERROR_RETRY = 7;

    private S3CompatibleUtils() {

    }

    /**
     * For an endpoint on one of the two specially handled provider domains, returns the first
     * listed region or prefix contained in the endpoint text, or null if none matches, so the
     * order of the region lists decides ties. Every other endpoint gets the fixed default region.
     */
    public static String getDefaultRegion(String endpointStr) {
        if (endpointStr.contains(S3CompatibleConstants.DOMAIN_S3_COMPATIBLE.SEAGATE.getValue())) {
            for (String region : S3CompatibleConstants.SEAGATE_REGIONS) {
                if (endpointStr.contains(region)) {
                    return region;
                }
            }
            return null;
        } else if (endpointStr.contains(S3CompatibleConstants.DOMAIN_S3_COMPATIBLE.SYNOLOGYC2.getValue())) {
            for (String regionPrefix : S3CompatibleConstants.SYNOLOGYC2_REGIONS) {
                if (endpointStr.contains(regionPrefix)) {
                    return extractRegionFromSynologyEndpoint(endpointStr, regionPrefix);
                }
            }
            return null;
        } else {
            return S3CompatibleConstants.DEFAULT_REGION;
        }
    }

    static String extractRegionFromSynologyEndpoint(String endpoint, String regionPrefix) {
        int twIndex = endpoint.indexOf(regionPrefix);
        if (twIndex == -1) {
            return null;
        }

        int dotIndex = endpoint.indexOf(".", twIndex);
        if (dotIndex == -1) {
            return null;
        }

        return endpoint.substring(twIndex, dotIndex);
    }

    public static String createEndpointAddress(String region, String endpoint, String bucket) {
        String[] domainArr = endpoint.split("//");
        String domain = domainArr[domainArr.length - 1];
        return "s3" + "://" + domain + "/" + bucket + ";" + region;
    }

    /**
     * Any failure, such as a malformed URL or an unresolvable host, prints the stack trace and
     * returns an empty string instead of throwing.
     */
    public static String getPublicIp(String endpoint) {
        try {
            URL endpointUrl = new URL(endpoint);
            InetAddress inetAddress = InetAddress.getByName(endpointUrl.getHost());
            return inetAddress.getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static S3Client createS3Client(String accessKey,
                                          String secretAccessKey,
                                          String endPoint,
                                          String regionId) {
        // Uses static credentials, up to seven retries, the given endpoint in place of the SDK
        // default, and path-style addressing, so bucket names go in the path rather than the host
        // name.
        return S3Client.builder()
                .credentialsProvider(StaticCredentialsProvider
                        .create(AwsBasicCredentials.create(accessKey, secretAccessKey)))
                .overrideConfiguration(ClientOverrideConfiguration.builder()
                        .retryPolicy(RetryPolicy.builder()
                                .numRetries(MAX_ERROR_RETRY)
                                .build()).build())
                .endpointOverride(URI.create(endPoint))
                .region(Region.of(regionId))
                .forcePathStyle(true)
                .build();
    }

    /**
     * Matches on the error code text 403 Forbidden, ignoring case, not on the HTTP status, and
     * each null level of the error details makes it false.
     */
    public static boolean isForbiddenException(Throwable t) {
        return t instanceof S3Exception
                && ((S3Exception) t).awsErrorDetails() != null
                && ((S3Exception) t).awsErrorDetails().errorCode() != null
                && ((S3Exception) t).awsErrorDetails().errorCode().equalsIgnoreCase("403 Forbidden");
    }

    /**
     * Unlike isForbiddenException, accepts any AWS service exception whose HTTP status is 403,
     * whatever its error code.
     */
    public static boolean isInsufficientPermissionsS3Exception(Throwable t) {
        if (!(t instanceof AwsServiceException)) {
            return false;
        }
        int statusCode = ((AwsServiceException) t).statusCode();
        return statusCode == 403;
    }

    /**
     * Matches on message text, ignoring case, so it also works for non-SDK exceptions that report
     * an HTTP response code. A null message gives false.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        return t.getMessage() != null && t.getMessage().toLowerCase().contains("response code: 401");
    }

    public static boolean isInsufficientPermissionsException(Throwable t) {
        return t.getMessage() != null && t.getMessage().toLowerCase().contains("response code: 403");
    }

    /**
     * A null response or a missing lock configuration counts as unsupported.
     */
    public static boolean isObjectLockSupported(GetObjectLockConfigurationResponse objectLockConfigurationResult) {
        if (objectLockConfigurationResult == null || objectLockConfigurationResult.objectLockConfiguration() == null) {
            return false;
        }
        return S3_OBJECT_LOCK_ENABLED_STATUS.equalsIgnoreCase(objectLockConfigurationResult.objectLockConfiguration().objectLockEnabledAsString());
    }

    /**
     * Requires both the specific error code and status 404, so a plain 404 for another reason does
     * not match.
     */
    public static boolean isObjectLockConfigurationNotFoundException(Throwable t) {
        return t instanceof AwsServiceException
                && ((AwsServiceException) t).awsErrorDetails() != null
                && ((AwsServiceException) t).awsErrorDetails().errorCode() != null
                && ((AwsServiceException) t).awsErrorDetails().errorCode().equalsIgnoreCase("ObjectLockConfigurationNotFoundError")
                && ((AwsServiceException) t).statusCode() == 404;
    }

    /**
     * A SAX parse error means the server returned something other than S3 XML. Statuses 302 and
     * 404 are treated as a wrong endpoint too.
     */
    public static boolean isInvalidEndpointException(Throwable t) {
        if (t instanceof SAXParseException) {
            return true;
        }
        return t instanceof AwsServiceException && (((AwsServiceException) t).statusCode() == 302
                || ((AwsServiceException) t).statusCode() == 404);
    }

    /**
     * Recognizes a certificate-path failure only by the SDK client exception's message text.
     */
    public static boolean isInvalidCertificateException(Throwable t) {
        return t instanceof SdkClientException
                && t.getMessage().toLowerCase().contains("unable to find valid certification");
    }

    /**
     * Searches the whole cause chain, including subclasses of CertificateExpiredException, not
     * just the top exception.
     */
    public static boolean isExpiredCertificateException(Throwable t) {
        return ExceptionUtils.indexOfType(t, CertificateExpiredException.class) >= 0;
    }


    /**
     * Checks against the current time. A certificate that is not yet valid, or any other failure,
     * returns false, so only actual expiry returns true.
     */
    public static boolean isCertificateExpired(X509Certificate cert) {
        try {
            cert.checkValidity();
            return false;
        } catch (CertificateExpiredException e) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidProtocol(String endpoint) {
        return (endpoint.startsWith("http://") || endpoint.startsWith("https://")) && !endpoint.endsWith("/");
    }

    private static boolean isAuthorizationHeaderMalformedException(final Throwable t) {
        return t instanceof S3Exception
                && ((S3Exception) t).awsErrorDetails() != null
                && ((S3Exception) t).awsErrorDetails().errorCode() != null
                && ((S3Exception) t).awsErrorDetails().errorCode().equalsIgnoreCase("AuthorizationHeaderMalformed")
                && ((S3Exception) t).statusCode() == 400;
    }

    /**
     * Only handles an AuthorizationHeaderMalformed error with status 400. It returns US when the
     * message expects US, and otherwise the expected region quoted in the message. Any other
     * exception, or any message that does not fit, gives null.
     */
    public static String detectRegionFromException(final Throwable t, final String defaultRegion) {
        if (S3CompatibleUtils.isAuthorizationHeaderMalformedException(t)) {
            if (t.getMessage().contains("expecting 'US'")) {
                return "US";
            } else {
                //the region '6a8d8930-6075-4c12-a3e9-eddfeaf6697c' is wrong; expecting '66b1ab34-0bb3-4071-8c76-fd11ac1543fe'))
                if (t.getMessage().contains("the region '" + defaultRegion + "' is wrong")) {
                    // Splitting on single quotes puts the wrong region at index 1 and the expected
                    // one at index 3, as in the region 'A' is wrong; expecting 'B' followed by
                    // more text. Index 3 is returned only when more than four pieces exist.
                    String[] arrMessage = t.getMessage().split("'");
                    if (arrMessage.length > 4) {
                        return arrMessage[3];
                    }
                }
            }
        }
        return null;
    }
}
