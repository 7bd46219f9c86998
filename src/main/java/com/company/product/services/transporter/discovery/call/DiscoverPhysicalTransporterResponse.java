package com.company.product.services.transporter.discovery.call;

import com.company.product.services.transporter.discovery.TransporterDiscoveryService.DISCOVER_RESULT;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.security.cert.X509Certificate;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The result of probing a transporter, its certificate, and for DUPLICATE_TRANSPORTER the
 * transporter already registered with the same uuid.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverPhysicalTransporterResponse {
    private DISCOVER_RESULT result;
    private TransporterHost existingTransporter;
    private X509Certificate certificate;
}
