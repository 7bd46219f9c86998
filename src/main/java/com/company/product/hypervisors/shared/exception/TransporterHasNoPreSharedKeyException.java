package com.company.product.hypervisors.shared.exception;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The transporter found on the host has no pre-shared key, so the product cannot connect to it.
 */
public class TransporterHasNoPreSharedKeyException extends Exception {

    private final TransporterHost transporterHost;

    public TransporterHasNoPreSharedKeyException(TransporterHost transporterHost) {
        super(transporterHost == null ? null : transporterHost.getName());
        this.transporterHost = transporterHost;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }
}
