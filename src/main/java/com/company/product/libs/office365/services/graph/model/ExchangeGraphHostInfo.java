package com.company.product.libs.office365.services.graph.model;

import lombok.Getter;

/**
 * How to reach a tenant through Microsoft Graph: the tenant and the app registration, which signs
 * in with the client secret or, when given, with the certificate.
 */
@Getter
public class ExchangeGraphHostInfo {

    private final String tenantId;

    private final String clientId;

    private final String clientSecret;

    private final CertificateInfo certificateInfo;

    public ExchangeGraphHostInfo(String tenantId, String clientId, String clientSecret, CertificateInfo certificateInfo) {
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.certificateInfo = certificateInfo;
    }
}
