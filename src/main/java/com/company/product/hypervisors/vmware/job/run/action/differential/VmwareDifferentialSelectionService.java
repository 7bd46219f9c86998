package com.company.product.hypervisors.vmware.job.run.action.differential;

import com.company.product.hypervisors.vmware.job.run.action.differential.call.VmwareGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.AbstractDifferentialSelectionService;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import org.springframework.stereotype.Service;

/**
 * Chooses the differential tracking mode and fallback action for a VMware job from the requested
 * options and the licenses held.
 */
@Service
public class VmwareDifferentialSelectionService extends AbstractDifferentialSelectionService {

    @Override public GetDifferentialModeResponse getDifferentialMode(final AbstractGetDifferentialModeRequest sourceRequest) {
        // The request must be a VmwareGetDifferentialModeRequest. Any other subclass fails here with
        // ClassCastException.
        return selectDifferentialMode((VmwareGetDifferentialModeRequest) sourceRequest, "vmware");
    }

}
