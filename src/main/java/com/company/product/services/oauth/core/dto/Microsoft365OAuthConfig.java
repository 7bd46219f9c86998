package com.company.product.services.oauth.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The app registration that the product signs in to Microsoft 365 with: a client secret or the vid
 * of a certificate.
 */
@Getter
@Setter
@ToString(exclude = "clientSecret")
@Accessors(chain = true)
public class Microsoft365OAuthConfig {
    private String clientId;
    private String tenantId;
    private String redirectUri;
    private String clientSecret;
    private String clientCertificate;

    public boolean hasCertificate() {
        return clientCertificate != null && !clientCertificate.trim().isEmpty();
    }
}
