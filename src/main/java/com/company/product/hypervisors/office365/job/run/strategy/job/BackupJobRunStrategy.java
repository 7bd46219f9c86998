package com.company.product.hypervisors.office365.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.processing.strategy.job.AbstractRepositoryBackupJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The job-level actions of a Microsoft 365 backup job; init() registers it with the job runner.
 */
@Component("Office365BackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractRepositoryBackupJobRunStrategy {

    public BackupJobRunStrategy() {
        super(CommonConstants.HvType.OFFICE365);
    }

    @Override
    protected List<JobAction> createInfrastructureRefreshActions(EventConstants.ACTIVITY type) {
        return CollectionUtils.arl(create(type, "Office365RefreshJobVirtualInfrastructure"));
    }
}
