package com.company.product.hypervisors.hyperv.job.run.action.differential.call;

import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

/**
 * Hyper-V request for detecting the differential mode of a job object.
 */
public class HypervGetDifferentialModeRequest extends
    AbstractGetDifferentialModeRequest {
}
