package com.company.product.libs.office365.services.graph.service;

import com.azure.core.credential.TokenCredential;
import com.azure.core.credential.TokenRequestContext;
import com.azure.identity.ClientCertificateCredentialBuilder;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphServiceException;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Gets tokens from Microsoft Entra ID (Azure AD) for an app registration: app-only tokens through
 * the client secret or certificate, and user tokens through the resource owner password flow.
 */
public final class AzureAdTokenClient {

    private static final String LOGIN_HOST = "https://login.microsoftonline.com/";

    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    private AzureAdTokenClient() {
    }

    /**
     * The credential the app registration signs in with: the certificate when the host info has
     * one, otherwise the client secret.
     */
    public static TokenCredential createCredential(ExchangeGraphHostInfo hostInfo) {
        CertificateInfo certificateInfo = hostInfo.getCertificateInfo();
        if (certificateInfo != null && certificateInfo.getCertificateData() != null) {
            return new ClientCertificateCredentialBuilder()
                    .tenantId(hostInfo.getTenantId())
                    .clientId(hostInfo.getClientId())
                    .pfxCertificate(new ByteArrayInputStream(certificateInfo.getCertificateData()))
                    .clientCertificatePassword(certificateInfo.getPassword())
                    .build();
        }
        return new ClientSecretCredentialBuilder()
                .tenantId(hostInfo.getTenantId())
                .clientId(hostInfo.getClientId())
                .clientSecret(hostInfo.getClientSecret())
                .build();
    }

    /**
     * An app-only access token for the resource of the scope, e.g. "https://graph.microsoft.com/.default".
     */
    public static String getAppToken(TokenCredential credential, String scope) {
        return credential.getTokenSync(new TokenRequestContext().addScopes(scope)).getToken();
    }

    /**
     * A delegated token of the user for the scope, through the resource owner password flow of the
     * app registration. The app proves itself with the certificate's key when one is given, else
     * with the client secret.
     *
     * @throws ExchangeGraphServiceException with Entra ID's error description (which holds its
     *                                       AADSTS code) when the sign-in is refused
     */
    public static String getUserToken(String tenantId, String clientId, String clientSecret, PrivateKey privateKey,
            X509Certificate certificate, String username, String password, String scope)
            throws ExchangeGraphServiceException {
        String tokenEndpoint = LOGIN_HOST + tenantId + "/oauth2/v2.0/token";
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "password");
        form.put("client_id", clientId);
        form.put("scope", scope);
        form.put("username", username);
        form.put("password", password);
        try {
            if (privateKey != null && certificate != null) {
                form.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
                form.put("client_assertion", createClientAssertion(clientId, tokenEndpoint, privateKey, certificate));
            } else if (clientSecret != null) {
                form.put("client_secret", clientSecret);
            }
            String body = form.entrySet().stream()
                    .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                            + URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            HttpRequest request = HttpRequest.newBuilder(URI.create(tokenEndpoint))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            JsonNode json = MAPPER.readTree(response.body());
            if (response.statusCode() != 200 || !json.hasNonNull("access_token")) {
                String description = json.hasNonNull("error_description") ? json.get("error_description").asText()
                        : "HTTP " + response.statusCode();
                throw new ExchangeGraphServiceException(description);
            }
            return json.get("access_token").asText();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExchangeGraphServiceException(e);
        } catch (ExchangeGraphServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ExchangeGraphServiceException(e);
        }
    }

    /**
     * The application roles (app-only permissions) a token grants, read from its "roles" claim.
     */
    public static List<String> getRoles(String accessToken) throws IOException {
        String[] parts = accessToken.split("\\.");
        if (parts.length < 2) {
            throw new IOException("Malformed access token");
        }
        JsonNode payload = MAPPER.readTree(Base64.getUrlDecoder().decode(parts[1]));
        List<String> roles = new ArrayList<>();
        JsonNode rolesNode = payload.get("roles");
        if (rolesNode != null && rolesNode.isArray()) {
            rolesNode.forEach(role -> roles.add(role.asText()));
        }
        return roles;
    }

    private static String createClientAssertion(String clientId, String audience, PrivateKey privateKey,
            X509Certificate certificate) throws Exception {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String thumbprint = encoder.encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
        long now = System.currentTimeMillis() / 1000L;
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", "RS256");
        header.put("typ", "JWT");
        header.put("x5t", thumbprint);
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("aud", audience);
        claims.put("iss", clientId);
        claims.put("sub", clientId);
        claims.put("jti", UUID.randomUUID().toString());
        claims.put("nbf", now);
        claims.put("exp", now + 600);
        String unsigned = encoder.encodeToString(MAPPER.writeValueAsBytes(header)) + "."
                + encoder.encodeToString(MAPPER.writeValueAsBytes(claims));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey);
        signature.update(unsigned.getBytes(StandardCharsets.US_ASCII));
        return unsigned + "." + encoder.encodeToString(signature.sign());
    }
}
