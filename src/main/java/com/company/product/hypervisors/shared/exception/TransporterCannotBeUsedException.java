package com.company.product.hypervisors.shared.exception;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The transporter found on the host cannot serve the discovery item (for example, it is the local
 * transporter of the product).
 */
public class TransporterCannotBeUsedException extends Exception {

    private final TransporterHost transporterHost;

    public TransporterCannotBeUsedException(TransporterHost transporterHost) {
        super(transporterHost == null ? null : transporterHost.getName());
        this.transporterHost = transporterHost;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }
}
