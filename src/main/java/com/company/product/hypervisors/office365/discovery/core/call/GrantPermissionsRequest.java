package com.company.product.hypervisors.office365.discovery.core.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to create an app registration, or to extend an existing one, with the permissions that the
 * chosen services need. The access token is the signed-in administrator's delegated Graph token.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GrantPermissionsRequest {

    /**
     * How the app registration signs in: with its client secret or with a client certificate.
     */
    public enum OFFICE365_AUTH_TYPE {
        CLIENT_SECRET,
        CERTIFICATE
    }

    /**
     * The Office 365 services that the app registration must be able to back up.
     */
    public enum OFFICE365_DISCOVERY_SERVICE {
        EXCHANGE_ONLINE,
        EXCHANGE_ONLINE_GROUP,
        ONE_DRIVE,
        SHARE_POINT,
        TEAM
    }

    private String accessToken;

    private String clientId;

    private OFFICE365_AUTH_TYPE authType;

    private String clientSecret;

    private String clientCertificateVid;

    private String tenantId;

    /** Display name of a new app registration. */
    private String name;

    /** Vid of the discovery item the permissions are granted for; null for a new item. */
    private String vid;

    private List<OFFICE365_DISCOVERY_SERVICE> discoveryServices;
}
