package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Either a final selection response, which ends the selection, or the source and target
 * transporters found so far (either may be null).
 */
public class ValidateTransportersResponse {
    private final SelectAndLockTransportersResponse response;
    private final TransporterHost sTransporterHost;
    private final TransporterHost tTransporterHost;

    public ValidateTransportersResponse(SelectAndLockTransportersResponse response) {
        this.response = response;
        this.sTransporterHost = null;
        this.tTransporterHost = null;
    }

    public ValidateTransportersResponse(TransporterHost sTransporterHost, TransporterHost tTransporterHost) {
        this.response = null;
        this.sTransporterHost = sTransporterHost;
        this.tTransporterHost = tTransporterHost;
    }

    public SelectAndLockTransportersResponse getResponse() {
        return response;
    }

    public TransporterHost getsTransporterHost() {
        return sTransporterHost;
    }

    public TransporterHost gettTransporterHost() {
        return tTransporterHost;
    }
}
