package com.company.product.hypervisors.nutanix.job.run.action.differential;

import com.company.product.services.job.run.processing.service.differential.AbstractLicensedDifferentialSelectionService;

import org.springframework.stereotype.Service;

/**
 * Chooses the differential tracking mode and fallback action for a Nutanix AHV job from the requested
 * options and the licenses held.
 */
@Service
public class NutanixDifferentialSelectionService extends AbstractLicensedDifferentialSelectionService {

    @Override
    protected String getMessagePrefix() {
        return "nutanix";
    }
}
