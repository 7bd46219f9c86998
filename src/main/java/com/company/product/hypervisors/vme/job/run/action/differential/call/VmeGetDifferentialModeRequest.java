package com.company.product.hypervisors.vme.job.run.action.differential.call;

import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

/**
 * VME request for detecting the differential mode of a job object.
 */
public class VmeGetDifferentialModeRequest extends
    AbstractGetDifferentialModeRequest {
}
