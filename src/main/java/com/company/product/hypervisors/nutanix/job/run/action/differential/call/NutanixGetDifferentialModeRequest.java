package com.company.product.hypervisors.nutanix.job.run.action.differential.call;

import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

/**
 * Nutanix AHV request for detecting the differential mode of a job object.
 */
public class NutanixGetDifferentialModeRequest extends AbstractGetDifferentialModeRequest {
}
