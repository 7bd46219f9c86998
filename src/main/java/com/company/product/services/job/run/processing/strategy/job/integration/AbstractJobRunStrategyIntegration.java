package com.company.product.services.job.run.processing.strategy.job.integration;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;

/**
 * The job-level answers of a hypervisor whose backups live in backup repositories: they can be
 * copied to another repository or to tape, and recovered from tape to a repository, with no job
 * actions of the hypervisor's own after the run.
 */
public abstract class AbstractJobRunStrategyIntegration implements JobRunStrategyIntegration {

    @Override
    public GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes() {
        return new GetSupportedBackupCopyTypesResponse(CollectionUtils.arl(Job.TYPE.BACKUP_COPY, Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE));
    }

    @Override
    public List<String> getPostRunActionNames() {
        return Collections.emptyList();
    }
}
