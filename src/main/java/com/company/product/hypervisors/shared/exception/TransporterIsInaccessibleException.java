package com.company.product.hypervisors.shared.exception;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The transporter found on the host cannot be reached.
 */
public class TransporterIsInaccessibleException extends Exception {

    private final TransporterHost transporterHost;

    public TransporterIsInaccessibleException(TransporterHost transporterHost) {
        super(transporterHost == null ? null : transporterHost.getName());
        this.transporterHost = transporterHost;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }
}
