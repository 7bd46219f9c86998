package com.company.product.services.agent.volatiles;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;

/**
 * A request that a transporter must still run, kept with the transporter to run it on, so that it is replayed when
 * the volatile object is cleaned up. Stored as JSON on the volatile object; setters return this for chaining.
 */
public class PendingTransporterRequestVolatileObjectInfo extends AbstractVolatileObjectInfo {

    private TransporterHostInfo transporterHostInfo;
    /**
     * The id of the transporter request to run again.
     */
    private String request;

    public TransporterHostInfo getTransporterHostInfo() {
        return transporterHostInfo;
    }

    public PendingTransporterRequestVolatileObjectInfo setTransporterHostInfo(final TransporterHostInfo transporterHostInfo) {
        this.transporterHostInfo = transporterHostInfo;
        return this;
    }

    public String getRequest() {
        return request;
    }

    public PendingTransporterRequestVolatileObjectInfo setRequest(final String request) {
        this.request = request;
        return this;
    }
}
