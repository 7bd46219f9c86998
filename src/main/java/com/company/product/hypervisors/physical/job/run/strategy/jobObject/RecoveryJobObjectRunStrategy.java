package com.company.product.hypervisors.physical.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy.p2v.RecoveryBackupDataCopy;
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
 * Describes composition of actions to be applied for recovery job objects of physical machines: a
 * backup of a machine is recovered to a VM on the VMware target.
 */
@Component("PhysicalRecoveryJobObjectRunStrategy")
public class RecoveryJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.PHYSICAL, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * The recovery point is checked before and after it is locked, then the data copy recovers it
     * through the transporter of its repository, as the flash boot does.
     */
    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext) {
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }

        EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.RECOVER_BACKUP;
        JobObjectAction recoveryBackupDataCopy = create(activity, RecoveryBackupDataCopy.BEAN_NAME);
        return new GetJobObjectActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainJoRun) create(activity, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                        (SupportsMainJoRun) create(activity, "RecoveryBackupLockResources"),
                        (SupportsMainJoRun) create(activity, "RecoveryBackupEnforcePreconditionsAfterLock"),
                        (SupportsMainJoRun) recoveryBackupDataCopy
                ),
                CollectionUtils.arl(
                        (SupportsPostJoRun) recoveryBackupDataCopy
                )
        );
    }
}
