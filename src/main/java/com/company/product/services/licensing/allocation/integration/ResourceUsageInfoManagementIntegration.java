/*
 * Contract for recording which resources a job used, given a job-state request.
 */
package com.company.product.services.licensing.allocation.integration;

import com.company.product.services.licensing.allocation.call.AddJobStateRequest;

public interface ResourceUsageInfoManagementIntegration {

    void addJobResourceUsage(AddJobStateRequest addJobStateRequest);
    
}
