package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Pings a transporter, through an optional proxy. checkState also verifies the certificate
 * against the stored one unless any certificate is allowed.
 */
@Setter
@Getter
@Accessors(chain = true)
public class PingTransporterRequest {
    private TransporterHost transporterHost;
    private TransporterHost proxyTransporterHost;
    private Integer retries;
    private Integer timeoutInMilliseconds;
    private boolean allowAnyCertificate;
    private boolean checkState;
}
