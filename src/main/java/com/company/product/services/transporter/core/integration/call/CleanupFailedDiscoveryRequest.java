package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Undoes what prepareForDiscovery did for a discovery that then failed.
 */
@Setter
@Getter
@Accessors(chain = true)
public class CleanupFailedDiscoveryRequest {
    private TransporterHost transporterHost;
    private PrepareForDiscoveryResponse response;
}
