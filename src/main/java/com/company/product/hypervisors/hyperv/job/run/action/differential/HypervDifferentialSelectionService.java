package com.company.product.hypervisors.hyperv.job.run.action.differential;

import com.company.product.hypervisors.hyperv.job.run.action.differential.call.HypervGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.AbstractDifferentialSelectionService;
import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import org.springframework.stereotype.Service;

/**
 * Chooses the differential tracking mode and fallback action for a Hyper-V job from the requested
 * options and the licenses held.
 */
@Service
public class HypervDifferentialSelectionService extends AbstractDifferentialSelectionService {

    @Override public GetDifferentialModeResponse getDifferentialMode(final AbstractGetDifferentialModeRequest sourceRequest) {
        // The request must be a HypervGetDifferentialModeRequest. Any other subclass fails here with
        // ClassCastException.
        return selectDifferentialMode((HypervGetDifferentialModeRequest) sourceRequest, "hyperv");
    }

}
