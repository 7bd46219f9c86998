package com.company.product.services.aptare.core.integration;

import com.company.product.api.services.aptare.dto.ProtectionSourceDto;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

/**
 * What a hypervisor integration tells the collector of an outside reporting tool about its items and jobs.
 */
public interface HypervisorCollectorServiceIntegration {

    /**
     * The name of the host or account that holds the item.
     */
    String getContainerName(Identifiable item) throws HypervisorCollectorServiceIntegrationException;

    String getBackupJobOptionsSummary(Job job);

    String getRecoveryJobOptionsSummary(Job job);

    /**
     * The protection sources of a tenant, given by its id.
     */
    List<ProtectionSourceDto> collect(String tid) throws HypervisorCollectorServiceIntegrationException;

    /**
     * The source with the given vid, null when it is not one of this hypervisor's.
     */
    ProtectionSourceDto getSourceInfo(String sourceVid) throws HypervisorCollectorServiceIntegrationException;
}
