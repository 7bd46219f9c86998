package com.company.product.hypervisors.hyperv.job.run.action.differential;

import com.company.product.services.job.run.processing.service.differential.AbstractLicensedDifferentialSelectionService;

import org.springframework.stereotype.Service;

/**
 * Chooses the differential tracking mode and fallback action for a Hyper-V job from the requested
 * options and the licenses held.
 */
@Service
public class HypervDifferentialSelectionService extends AbstractLicensedDifferentialSelectionService {

    @Override
    protected String getMessagePrefix() {
        return "hyperv";
    }
}
