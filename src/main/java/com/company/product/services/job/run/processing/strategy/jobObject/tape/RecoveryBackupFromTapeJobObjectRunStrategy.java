package com.company.product.services.job.run.processing.strategy.jobObject.tape;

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
 * The object-level half of RecoveryBackupFromTapeJobRunStrategy: the workflow of one backup
 * recovered from tape into a repository. The data copy takes its own transporter load and
 * bandwidth.
 */
@Component("RecoveryBackupFromTapeJobObjectRunStrategy")
public class RecoveryBackupFromTapeJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, CommonConstants.HvType.NONE, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
        // The execution order and the data copy also run in the post stage, in reverse order.
        JobObjectAction runJobObjectExecutionOrder = create(type, "RunJobObjectExecutionOrder");
        JobObjectAction recoveryBackupDataCopy = create(type, "RecoveryBackupFromTapeDataCopy");
        return new GetJobObjectActionsResponse(CollectionUtils.arl(
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create(type, "BackupCopyLockResources"),
                (SupportsMainJoRun) runJobObjectExecutionOrder,
                (SupportsMainJoRun) create(type, "SelectBackupMode"),
                (SupportsMainJoRun) recoveryBackupDataCopy
        ), CollectionUtils.arl(
                (SupportsPostJoRun) recoveryBackupDataCopy,
                (SupportsPostJoRun) runJobObjectExecutionOrder));
    }
}
