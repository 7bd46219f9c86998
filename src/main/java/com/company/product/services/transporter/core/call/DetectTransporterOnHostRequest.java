package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Probes a host for an installed transporter, with the key found on it, through an optional
 * proxy. A quick detection makes a single attempt.
 */
@Setter
@Getter
@Accessors(chain = true)
public class DetectTransporterOnHostRequest {
    private String host;
    private String key;
    private TransporterHost proxyTransporterHost;
    private boolean quickDetection;

    public DetectTransporterOnHostRequest(String host, String key, TransporterHost proxyTransporterHost) {
        this.host = host;
        this.key = key;
        this.proxyTransporterHost = proxyTransporterHost;
    }
}
