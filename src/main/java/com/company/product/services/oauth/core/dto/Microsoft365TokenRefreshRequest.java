package com.company.product.services.oauth.core.dto;

import lombok.Getter;
import lombok.ToString;

/**
 * A refresh of Microsoft 365 tokens, authenticated by a client secret or by a certificate.
 */
@Getter
@ToString(exclude = {"clientSecret", "refreshToken"})
public class Microsoft365TokenRefreshRequest {

    private final String clientId;
    private final String tenantId;
    private final String clientSecret;
    private final String clientCertificate;
    private final String refreshToken;
    private final boolean useCertificate;

    public Microsoft365TokenRefreshRequest(String clientId, String tenantId, String clientSecret, String refreshToken) {
        this.clientId = clientId;
        this.tenantId = tenantId;
        this.clientSecret = clientSecret;
        this.clientCertificate = null;
        this.refreshToken = refreshToken;
        this.useCertificate = false;
    }

    /**
     * With useCertificate set, the credential is the vid of the certificate to sign with.
     */
    public Microsoft365TokenRefreshRequest(String clientId, String tenantId, String credential, String refreshToken, boolean useCertificate) {
        this.clientId = clientId;
        this.tenantId = tenantId;
        this.clientSecret = useCertificate ? null : credential;
        this.clientCertificate = useCertificate ? credential : null;
        this.refreshToken = refreshToken;
        this.useCertificate = useCertificate;
    }
}
