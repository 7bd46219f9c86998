package com.company.product.services.job.run.processing.service.differential;

import com.company.product.services.job.run.processing.service.differential.call.AbstractGetDifferentialModeRequest;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

/**
 * Chooses the differential tracking mode and fallback action of a job from the requested options
 * and the licenses held, for the hypervisors whose change tracking and proprietary differential
 * transfer follow the same rules. Messages take the hypervisor's prefix.
 */
public abstract class AbstractLicensedDifferentialSelectionService extends AbstractDifferentialSelectionService {

    /**
     * The hypervisor's prefix of the message keys, e.g. "hyperv".
     */
    protected abstract String getMessagePrefix();

    @Override
    public GetDifferentialModeResponse getDifferentialMode(final AbstractGetDifferentialModeRequest request) {
        return selectDifferentialMode(request, getMessagePrefix());
    }
}
