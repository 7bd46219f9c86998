package com.company.product.services.job.run.processing.strategy.job.integration;

import java.util.List;

/**
 * Hypervisor-specific additions to the job-level workflows of repository jobs (backup copy and
 * recovery from tape).
 */
public interface JobRunStrategyIntegration
{
    GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes();

    /**
     * Bean names of the job actions to append to the post run.
     */
    List<String> getPostRunActionNames();
}
