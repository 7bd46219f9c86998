package com.company.product.hypervisors.vmware.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.processing.strategy.job.AbstractRepositoryBackupJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("VmwareBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractRepositoryBackupJobRunStrategy {

    public BackupJobRunStrategy() {
        super(CommonConstants.HvType.VMWARE, true);
    }

    @Override
    protected List<JobAction> createInfrastructureRefreshActions(EventConstants.ACTIVITY type) {
        return CollectionUtils.arl(create(type, "RefreshJobVirtualInfrastructure"),
                create(type, "RefreshInaccessibleTransporter"),
                create(type, "VmwareDetectTransporterAvailability"));
    }
}
