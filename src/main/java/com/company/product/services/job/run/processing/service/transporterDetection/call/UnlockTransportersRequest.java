package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.transporter.core.dto.LoadResult;

/**
 * Releases the locks and the load that a selection response holds.
 */
public class UnlockTransportersRequest {
    private SelectAndLockTransportersResponse transporterLockResponse;
    private LoadResult transporterLoadResult;

    public SelectAndLockTransportersResponse getTransporterLockResponse() {
        return transporterLockResponse;
    }

    public UnlockTransportersRequest setTransporterLockResponse(SelectAndLockTransportersResponse transporterLockResponse) {
        this.transporterLockResponse = transporterLockResponse;
        return this;
    }

    public LoadResult getTransporterLoadResult() {
        return transporterLoadResult;
    }

    public UnlockTransportersRequest setTransporterLoadResult(LoadResult transporterLoadResult) {
        this.transporterLoadResult = transporterLoadResult;
        return this;
    }
}
