package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether a transporter answers on the host, its version, and the registered transporter of that
 * host if any.
 */
@Setter
@Getter
@Accessors(chain = true)
public class DetectTransporterOnHostResponse {
    private boolean presentOnHost;
    private String version;
    private TransporterHost transporterHost;
}
