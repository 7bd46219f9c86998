package com.company.product.hypervisors.proxmox.job.run.action.differential.call;

import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;

/**
 * Proxmox request for detecting the differential mode of a job object.
 */
public class ProxmoxGetDifferentialModeRequest extends
    AbstractGetDifferentialModeRequest {
}
