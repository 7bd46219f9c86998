/*
 * Records a job's resource usage by passing its used items and its used hosts to the injected
 * licensed-units service, shared VM usage first and host usage second, each tagged with the job id
 * and job type.
 */
package com.company.product.services.licensing.allocation.integration;

import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractResourceUsageInfoManagementIntegration implements ResourceUsageInfoManagementIntegration {

    /**
     * Field-injected and protected so subclasses share it; an instance not created by Spring keeps
     * it null.
     */
    @Autowired
    protected LicensedUnitsManagementService licensedUnitsManagementService;

    @Override
    public void addJobResourceUsage(AddJobStateRequest request) {
        licensedUnitsManagementService.addSharedVmUsage(request.getJobId(), request.getUsedItems(), request.getJobType());
        licensedUnitsManagementService.addHostUsage(request.getJobId(), request.getUsedHosts(), request.getJobType());
    }
    
}
