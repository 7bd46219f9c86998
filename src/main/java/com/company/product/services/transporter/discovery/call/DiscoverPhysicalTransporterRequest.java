package com.company.product.services.transporter.discovery.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Probes a transporter and stores what it reports. With useKeyForTransporter the probe needs the
 * stored key; with acceptAllCertificateForTransporter a changed certificate is accepted.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverPhysicalTransporterRequest {
    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    private Boolean useKeyForTransporter;
    private Boolean acceptAllCertificateForTransporter;
    private TransporterHost proxyTransporterHost;

    public DiscoverPhysicalTransporterRequest(TransporterHost transporterHost, ProgressListener progressListener,
            boolean useKeyForTransporter, boolean acceptAllCertificateForTransporter) {
        this.transporterHost = transporterHost;
        this.progressListener = progressListener;
        this.useKeyForTransporter = useKeyForTransporter;
        this.acceptAllCertificateForTransporter = acceptAllCertificateForTransporter;
    }
}
