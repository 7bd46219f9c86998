package com.company.product.hypervisors.vcloud.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * The actions of each VM of a vCloud backup job, the object-level half of
 * VcloudBackupJobRunStrategy.
 */
@Component("VcloudBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.VCLOUD, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext) {
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        EventConstants.ACTIVITY backup = EventConstants.ACTIVITY.BACKUP;
        JobObjectAction selectTargetRepository = create(backup, "SelectTargetBackupRepository");
        JobObjectAction selectAndLockTransporters = create(backup, "VcloudSelectAndLockTransporters");
        JobObjectAction backupDataCopy = create(backup, "VcloudBackupDataCopy");
        return new GetJobObjectActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainJoRun) selectTargetRepository,
                        (SupportsMainJoRun) create(backup, "BackupEnforcePreconditionsBeforeLock"),
                        (SupportsMainJoRun) create(backup, "BackupLockResources"),
                        (SupportsMainJoRun) create(backup, "VcloudBackupEnforcePreconditionsAfterLock"),
                        (SupportsMainJoRun) selectAndLockTransporters,
                        (SupportsMainJoRun) create(backup, "AllocateBandwidth"),
                        (SupportsMainJoRun) create(backup, "SelectBackupMode"),
                        (SupportsMainJoRun) backupDataCopy,
                        (SupportsMainJoRun) create(backup, "VcloudApplySavepointPolicyToTargetObject")),
                CollectionUtils.arl(
                        (SupportsPostJoRun) selectAndLockTransporters,
                        (SupportsPostJoRun) selectTargetRepository,
                        (SupportsPostJoRun) backupDataCopy));
    }
}
