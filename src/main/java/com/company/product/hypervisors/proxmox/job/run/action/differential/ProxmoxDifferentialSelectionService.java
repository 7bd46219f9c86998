package com.company.product.hypervisors.proxmox.job.run.action.differential;

import com.company.product.hypervisors.proxmox.job.run.action.differential.call.ProxmoxGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.AbstractDifferentialSelectionService;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import org.springframework.stereotype.Service;

/**
 * Chooses the differential tracking mode and fallback action for a Proxmox job from the requested
 * options and the licenses held.
 */
@Service
public class ProxmoxDifferentialSelectionService extends AbstractDifferentialSelectionService {

    @Override public GetDifferentialModeResponse getDifferentialMode(final AbstractGetDifferentialModeRequest sourceRequest) {
        // The request must be a ProxmoxGetDifferentialModeRequest. Any other subclass fails here with
        // ClassCastException.
        return selectDifferentialMode((ProxmoxGetDifferentialModeRequest) sourceRequest, "proxmox");
    }

}
