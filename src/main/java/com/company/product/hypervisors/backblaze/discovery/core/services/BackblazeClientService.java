package com.company.product.hypervisors.backblaze.discovery.core.services;

import com.company.product.api.hypervisors.backblaze.inventory.dto.ConnectBackblazeResponseDto;
import com.company.product.hypervisors.backblaze.discovery.core.util.BackblazeUtils;
import com.company.product.utils.certificate.CertificateUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;

import org.springframework.stereotype.Service;

/**
 * Checks Backblaze B2 credentials against the B2 authorization API.
 */
@Service
public class BackblazeClientService {

    static final String AUTHORIZE_URL = "https://api.backblazeb2.com/b2api/v2/b2_authorize_account";

    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Authorizes the key and returns the account's region with the pinned key of its S3 endpoint.
     *
     * @throws IOException when B2 refuses the key or cannot be reached
     */
    public ConnectBackblazeResponseDto connect(String keyId, String applicationKey, String name) throws Exception {
        String credentials = Base64.getEncoder().encodeToString((keyId + ":" + applicationKey).getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(AUTHORIZE_URL))
                .timeout(TIMEOUT)
                .header("Authorization", "Basic " + credentials)
                .GET()
                .build();
        HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
                .send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("Backblaze account \"" + name + "\" was not authorized: HTTP " + response.statusCode());
        }
        JsonNode body = new ObjectMapper().readTree(response.body());
        String s3ApiUrl = body.path("s3ApiUrl").asText(null);
        String region = BackblazeUtils.getRegionFromS3ApiUrl(s3ApiUrl);
        X509Certificate cert = CertificateUtils.getCertificate(s3ApiUrl);
        return new ConnectBackblazeResponseDto()
                .setAvailable(true)
                .setRegion(region)
                .setPinnedKey(cert == null ? "" : CertificateUtils.getPinnedKey(cert));
    }
}
