package com.company.product.services.oauth.core;

import com.company.product.services.oauth.core.dto.TokenValidationResult;
import com.company.product.services.util.logging.Alerter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * What the OAuth 2.0 authorization code flows share: the state that ties a callback to its
 * request, the checks of PKCE verifiers, and the HTTP calls to the provider.
 */
public abstract class BaseOAuthService {

    /**
     * How long an authorization request may take from its start to the code exchange.
     */
    static final Duration MAX_AUTHORIZATION_AGE = Duration.ofMinutes(10);

    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(30);

    private static final int STATE_BYTES = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    protected final ObjectMapper objectMapper = new ObjectMapper();

    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(HTTP_TIMEOUT).build();

    /**
     * The states issued and not yet used, with the time each was issued.
     */
    private final Map<String, Long> issuedStates = new ConcurrentHashMap<>();

    /**
     * The verifiers already used in a code exchange, which may not be used again.
     */
    private final Set<String> usedVerifiers = ConcurrentHashMap.newKeySet();

    /**
     * A new random state for an authorization request of the provider.
     */
    protected String generateSecureState(String providerPrefix) {
        byte[] bytes = new byte[STATE_BYTES];
        RANDOM.nextBytes(bytes);
        String state = providerPrefix + "_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        long now = System.currentTimeMillis();
        issuedStates.values().removeIf(issued -> now - issued > MAX_AUTHORIZATION_AGE.toMillis());
        issuedStates.put(state, now);
        return state;
    }

    /**
     * Accepts the state once, if this service issued it within the allowed age, and the verifier
     * if it is well formed and not used before; throws IllegalArgumentException otherwise.
     */
    protected void validatePKCEAndAge(String codeVerifier, String state) {
        if (codeVerifier == null || codeVerifier.length() < 43 || codeVerifier.length() > 128) {
            throw new IllegalArgumentException("Invalid PKCE code verifier");
        }
        if (usedVerifiers.contains(codeVerifier)) {
            throw new IllegalArgumentException("PKCE code verifier was already used");
        }
        Long issued = state == null ? null : issuedStates.remove(state);
        if (issued == null) {
            throw new IllegalArgumentException("Unknown OAuth state");
        }
        if (System.currentTimeMillis() - issued > MAX_AUTHORIZATION_AGE.toMillis()) {
            throw new IllegalArgumentException("OAuth authorization request expired");
        }
    }

    /**
     * Retires the verifier, so that it cannot be used for another exchange.
     */
    protected void secureClearPKCE(String codeVerifier) {
        if (codeVerifier != null) {
            usedVerifiers.add(codeVerifier);
        }
    }

    /**
     * Throws IllegalArgumentException when a given token is empty; the refresh token is required.
     */
    protected void validateTokenParameters(String accessToken, String refreshToken) {
        if (accessToken != null && accessToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Access token is empty");
        }
        if (refreshToken == null || refreshToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Refresh token is required");
        }
    }

    protected String buildQueryString(Map<String, String> params) {
        return params.entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /**
     * Posts the parameters as a form and returns the response body, also of an error response.
     */
    protected String sendPostRequest(String url, Map<String, String> params) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(HTTP_TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(buildQueryString(params)))
                .build();
        return send(request);
    }

    /**
     * Gets the URL with the headers and returns the response body, also of an error response.
     */
    protected String sendGetRequest(String url, Map<String, String> headers) throws IOException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(HTTP_TIMEOUT).GET();
        headers.forEach(builder::header);
        return send(builder.build());
    }

    private String send(HttpRequest request) throws IOException {
        try {
            return httpClient.send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while calling " + request.uri(), e);
        }
    }

    /**
     * The error that a token response reports, or null when it reports none.
     */
    protected TokenValidationResult checkTokenError(String response) throws IOException {
        Map<?, ?> data = objectMapper.readValue(response, Map.class);
        Object error = data.get("error");
        if (error == null) {
            return null;
        }
        Object description = data.get("error_description");
        TokenValidationResult.ValidationStatus status = "invalid_grant".equals(error) || "invalid_token".equals(error)
                ? TokenValidationResult.ValidationStatus.INVALID_TOKEN
                : TokenValidationResult.ValidationStatus.UNKNOWN_ERROR;
        return new TokenValidationResult(status, String.valueOf(error), description == null ? null : String.valueOf(description));
    }

    /**
     * The result for a provider that could not be reached or answered unreadably.
     */
    protected TokenValidationResult handleConnectionException(IOException e) {
        alerter.warn("OAuth provider call failed", e);
        return new TokenValidationResult(TokenValidationResult.ValidationStatus.CONNECTION_ERROR,
                "Cannot reach the OAuth provider", e.getMessage());
    }
}
