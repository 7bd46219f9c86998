package com.company.product.services.util.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Resolves the AWS EC2 instance id for the local host.
 */
class Ec2InstanceIdResolver {

    private static final String INSTANCE_ID_PREFIX = "i-";
    private static final String METHOD_GET = "GET";
    private static final String METHOD_PUT = "PUT";
    private static final int MAX_RESPONSE_BYTES = 512;

    private final String tokenUrl;
    private final String instanceIdUrl;
    private final int connectTimeout;
    private final int readTimeout;

    /**
     * Resolver against the standard EC2 metadata endpoint.
     */
    Ec2InstanceIdResolver() {
        // Default timeouts are 1000 ms to connect and 5000 ms to read. Off EC2 the connect attempt
        // bounds the delay.
        this("http://169.254.169.254/latest/api/token",
                "http://169.254.169.254/latest/meta-data/instance-id",
                1000,
                5000);
    }

    Ec2InstanceIdResolver(String tokenUrl, String instanceIdUrl, int connectTimeout, int readTimeout) {
        this.tokenUrl = tokenUrl;
        this.instanceIdUrl = instanceIdUrl;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Order matters: a plain GET is tried first. The token flow runs only when that GET is refused
     * with 401.
     */
    Result resolve() {
        // Attempt an instance-metadata GET from the host OS.
        Response direct = send(instanceIdUrl, METHOD_GET, null, null);
        if (direct.isOk()) {
            return toResult(direct);
        }

        // The metadata API is reachable but requires IMDSv2: the sentinel that it is reading EC2 metadata.
        // In that case request a token using a PUT request against the token URL, then retry the instance ID request.
        if (direct.code() != HttpURLConnection.HTTP_UNAUTHORIZED) {
            return Result.failed(direct.detail());
        }

        // Making PUT request.
        Response token = send(tokenUrl, METHOD_PUT, "X-aws-ec2-metadata-token-ttl-seconds", "21600");
        if (!token.isOk() || isBlank(token.body())) {
            // If the token request gave no detail, the failure of the first GET is reported
            // instead.
            return Result.failed(token.detail() != null ? token.detail() : direct.detail());
        }
        String sessionToken = token.body().trim();

        return toResult(send(instanceIdUrl, METHOD_GET, "X-aws-ec2-metadata-token", sessionToken));
    }

    private Result toResult(Response response) {
        if (!response.isOk()) {
            return Result.failed(response.detail());
        }
        String body = response.body() == null ? "" : response.body().trim();
        // A 200 body that does not start with "i-" is treated as a failure. This avoids storing
        // some other service's response as an instance id.
        return body.startsWith(INSTANCE_ID_PREFIX)
                ? Result.resolved(body)
                : Result.failed("unexpected instance id response from \"" + instanceIdUrl + "\"");
    }

    /*
     * Performs a single HTTP request and always returns a Response rather than throwing.
     */
    private Response send(String url, String method, String headerName, String headerValue) {
        HttpURLConnection connection = null;
        try {
            // NO_PROXY forcefully skips JVM system proxy to avoid issues.
            connection = (HttpURLConnection) URI.create(url).toURL().openConnection(Proxy.NO_PROXY);
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Redirects are not followed, so a 3xx reply is reported as a non-200 failure.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            if (headerName != null) {
                connection.setRequestProperty(headerName, headerValue);
            }

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return Response.answered(code, null, "HTTP " + code + " from \"" + url + "\"");
            }
            try (InputStream is = connection.getInputStream()) {
                // At most 512 bytes are read. A longer body is cut off at that length.
                return Response.answered(code, new String(is.readNBytes(MAX_RESPONSE_BYTES), StandardCharsets.UTF_8), null);
            }
        } catch (IOException | RuntimeException e) {
            return Response.transportFailure(e.getLocalizedMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * result of the instance id resolution.
     *
     * @param instanceId the resolved EC2 instance id, or {@code null} when nothing identified
     * @param failureDetail human-readable explanation when nothing identified; {@code null} on success
     */
    record Result(String instanceId, String failureDetail) {
        static Result resolved(String instanceId) {
            return new Result(instanceId, null);
        }

        static Result failed(String failureDetail) {
            return new Result(null, failureDetail);
        }

        boolean isResolved() {
            return instanceId != null;
        }
    }

    /*
     * outcome of a single HTTP request. A transport failure (timeout, DNS/connect, I/O) is
     * captured in {@code code == NO_RESPONSE} with the cause in {@code detail}
     */
    private record Response(int code, String body, String detail) {
        private static final int NO_RESPONSE = -1;

        static Response answered(int code, String body, String detail) {
            return new Response(code, body, detail);
        }

        static Response transportFailure(String detail) {
            return new Response(NO_RESPONSE, null, detail);
        }

        boolean isOk() {
            return code == HttpURLConnection.HTTP_OK;
        }
    }

}
