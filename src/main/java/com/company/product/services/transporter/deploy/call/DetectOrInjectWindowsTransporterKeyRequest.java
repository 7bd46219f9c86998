package com.company.product.services.transporter.deploy.call;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters for reading the key of the Windows transporter on a host, or injecting one, through
 * an optional proxy transporter.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DetectOrInjectWindowsTransporterKeyRequest {
    private String host;
    private EntranceCredentials entranceCredentials;
    private TransporterHost proxyTransporterHost;
}
