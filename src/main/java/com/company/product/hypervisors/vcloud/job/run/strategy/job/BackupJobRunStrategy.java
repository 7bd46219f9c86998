package com.company.product.hypervisors.vcloud.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.processing.strategy.job.AbstractRepositoryBackupJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The job-level actions of a backup job of vCloud VMs; init() registers it with the job runner.
 */
@Component("VcloudBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractRepositoryBackupJobRunStrategy {

    public BackupJobRunStrategy() {
        super(CommonConstants.HvType.VCLOUD);
    }

    @Override
    protected List<JobAction> createInfrastructureRefreshActions(EventConstants.ACTIVITY type) {
        return CollectionUtils.arl(create(type, "RefreshEntitiesInfo"), create(type, "VcloudDetectTransporterAvailability"));
    }
}
