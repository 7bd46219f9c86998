package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Pings a transporter with its stored pre-shared key, through an optional proxy.
 */
@Setter
@Getter
@Accessors(chain = true)
public class PingTransporterWithKeyRequest {
    private TransporterHost transporterHost;
    private TransporterHost proxyTransporterHost;
}
