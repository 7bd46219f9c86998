package com.company.product.services.licensing.core.integration;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;

/**
 * What licensing needs to know from a platform (hypervisor type): its own members of the property
 * classes, the unit its workloads are counted in, how to record the usage of its jobs, and how to
 * describe its licensed units.
 */
public interface LicensingIntegration {

    LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass);

    AllocationInfo.UNIT_TYPE getAllocationUnitType();

    /**
     * Records the licensed units the job uses.
     */
    void addJobState(Job job) throws Exception;

    /**
     * Fills in the human readable description of the licensed unit.
     */
    void updateDescription(LicensedUnitIdentifier identifier);
}
