package com.company.product.services.job.run.processing.strategy.job.integration;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.List;

/**
 * The job-level answers of a hypervisor whose backups live in backup repositories: they can be
 * copied to another repository or to tape, with no job actions of the hypervisor's own after the
 * run. Recovery of backups from tape to a repository serves every hypervisor at once (its jobs have
 * no hypervisor type).
 */
public abstract class AbstractJobRunStrategyIntegration implements JobRunStrategyIntegration {

    @Override
    public GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes() {
        return new GetSupportedBackupCopyTypesResponse(CollectionUtils.arl(Job.TYPE.BACKUP_COPY));
    }

    @Override
    public List<String> getPostRunActionNames() {
        return Collections.emptyList();
    }
}
