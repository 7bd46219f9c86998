package com.company.product.hypervisors.physical.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.processing.strategy.job.AbstractRepositoryBackupJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Defines the job-level action sequence of physical machine backup jobs, the half of
 * PhysicalBackupJobObjectRunStrategy that runs its execution steps. A machine is backed up through the
 * transporter on it, so no transporters are detected for the job (as for file-level backups).
 */
@Component("PhysicalBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractRepositoryBackupJobRunStrategy {

    public BackupJobRunStrategy() {
        super(CommonConstants.HvType.PHYSICAL, true);
    }

    @Override
    protected List<JobAction> createInfrastructureRefreshActions(EventConstants.ACTIVITY type) {
        return CollectionUtils.arl(create(type, "RefreshJobVirtualInfrastructure"),
                create(type, "RefreshInaccessibleTransporter"));
    }
}
