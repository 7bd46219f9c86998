package com.company.product.hypervisors.shared.exception;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * The folder chosen for the transporter on the host is not empty.
 */
public class TransporterNoEmptyFolderException extends Exception {

    private final TransporterHost transporterHost;

    public TransporterNoEmptyFolderException(TransporterHost transporterHost) {
        super(transporterHost == null ? null : transporterHost.getName());
        this.transporterHost = transporterHost;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }
}
