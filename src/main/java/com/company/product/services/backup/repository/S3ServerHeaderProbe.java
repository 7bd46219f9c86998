package com.company.product.services.backup.repository;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;

import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.SdkHttpResponse;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;

/**
 * Reads the HTTP {@code Server} header returned by an anonymous {@code HEAD /<bucket>} against an
 * S3 endpoint. An error answer still yields its headers.
 *
 * <p>
 * The client uses path-style addressing, no retries and bounded timeouts, and reuses the given
 * HTTP client when one is provided.
 */
final class S3ServerHeaderProbe implements S3VendorDetector.ServerHeaderProbe {

    /** Timeout of a single attempt. */
    static final Duration ATTEMPT_TIMEOUT = Duration.ofSeconds(10);

    /** Timeout of the whole call. */
    static final Duration CALL_TIMEOUT = Duration.ofSeconds(15);

    /**
     * Fixed signing region; the request is anonymous.
     */
    private static final String PROBE_REGION = "us-east-1";

    /**
     * Shared HTTP client. When {@code null}, the SDK default client is used.
     */
    private final SdkHttpClient httpClient;

    S3ServerHeaderProbe(SdkHttpClient httpClient) {
        this.httpClient = httpClient;
    }


    @Override
    public String serverHeader(String normalizedEndpoint, String bucket) throws Exception {
        // Anonymous request with a fixed region. Path-style puts the bucket in the path and leaves
        // the endpoint host unchanged. Without retries there is one attempt, bounded by 10 s, and
        // the whole call is bounded by 15 s.
        S3ClientBuilder builder = S3Client.builder()
                                          .credentialsProvider(AnonymousCredentialsProvider.create())
                                          .endpointOverride(URI.create(normalizedEndpoint))
                                          .region(Region.of(PROBE_REGION))
                                          .forcePathStyle(true)
                                          .overrideConfiguration(ClientOverrideConfiguration.builder()
                                                                                             .retryPolicy(RetryPolicy.none())
                                                                                             .apiCallAttemptTimeout(ATTEMPT_TIMEOUT)
                                                                                             .apiCallTimeout(CALL_TIMEOUT)
                                                                                             .build());
        // The SDK does not close a supplied HTTP client when the S3Client closes, so it can be
        // shared across calls.
        if (this.httpClient != null) {
            builder.httpClient(this.httpClient);
        }

        SdkHttpResponse response;
        // A new client is built per call and closed on exit.
        try (S3Client client = builder.build()) {
            try {
                // Error statuses such as 403 or 404 arrive as S3Exception. Their HTTP response is
                // used like a success.
                response = client.headBucket(HeadBucketRequest.builder()
                                                              .bucket(bucket)
                                                              .build())
                                 .sdkHttpResponse();
            } catch (S3Exception e) {
                AwsErrorDetails details = e.awsErrorDetails();
                if (details == null || details.sdkHttpResponse() == null) {
                    // Rethrown when there is no HTTP response to read headers from.
                    throw e;
                }
                response = details.sdkHttpResponse();
            }
        }

        String server = server(response);
        // Accept only answers naming DataCore Swarm or carrying an S3 request id.
        if (S3VendorDetector.namesDataCoreSwarm(server) || fromS3Store(response)) {
            return server;
        }
        // Any other answer is treated as not coming from an S3 store.
        throw new IOException("HTTP " + response.statusCode() + " without an S3 request id, Server \""
                + server + "\": not an answer of the store");
    }

    /**
     * True when the response carries an S3 request id header.
     */
    static boolean fromS3Store(SdkHttpResponse response) {
        return response.firstMatchingHeader("x-amz-request-id").isPresent()
                || response.firstMatchingHeader("x-amz-id-2").isPresent();
    }

    static String server(SdkHttpResponse response) {
        // Never null; a missing Server header gives an empty string.
        return response.firstMatchingHeader("Server")
                       .orElse("");
    }
}
