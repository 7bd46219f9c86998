package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.core.request.AbstractRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The settings of an Office 365 tenant to add: the app registration, how it signs in and the
 * services to discover.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateOffice365DiscoveryItemRequest extends AbstractRequest {

    private String name;

    private String tenantId;

    private String clientId;

    private String clientSecret;

    private Office365DiscoveryItem.AUTH_TYPE authType;

    private String clientCertificateVid;

    private String username;

    private String password;

    private List<Office365DiscoveryItem.DISCOVERY_SERVICE> discoveryServices;

    private boolean permissionsAutoGranted;

    private boolean enabledMfa;
}
