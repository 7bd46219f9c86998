package com.company.product.hypervisors.office365.discovery.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What granting permissions gave: the app registration and certificate to sign in with, or the
 * message that tells why it failed.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GrantPermissionsResponse {

    private String clientId;

    private String clientSecret;

    private String clientCertificateVid;

    private String clientCertificateName;

    private String name;

    private String tenantId;

    private boolean successful;

    private String errorMessage;

    /**
     * A successful response, filled in by the caller.
     */
    public GrantPermissionsResponse() {
        this.successful = true;
    }

    /**
     * A failed response carrying the localized message.
     */
    public GrantPermissionsResponse(String errorMessage) {
        this.successful = false;
        this.errorMessage = errorMessage;
    }
}
