package com.company.product.hypervisors.vmware.job.run.action.differential.call;

import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

/**
 * VMware request for detecting the differential mode of a job object.
 */
public class VmwareGetDifferentialModeRequest extends
    AbstractGetDifferentialModeRequest {
}
