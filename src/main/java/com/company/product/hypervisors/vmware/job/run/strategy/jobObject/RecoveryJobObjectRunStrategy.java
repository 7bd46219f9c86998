package com.company.product.hypervisors.vmware.job.run.strategy.jobObject;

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
 * Spring bean that registers itself as the VM recovery strategy for the VMware hypervisor type.
 */
@Component("VmwareRecoveryJobObjectRunStrategy")
public class RecoveryJobObjectRunStrategy extends AbstractJobObjectRunStrategy
{
    @PostConstruct
    private void init()
    {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.VMWARE,
                (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }
    /**
     * Only RUN yields actions; every other action type throws.
     */
    @Override
    public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject jobObject, JobRunContext context)
    {
        switch (actionType)
        {
            case RUN:
                EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;
                // Transporter selection and the data copy also take part in the post stage, so the
                // same instances go into both lists.
                JobObjectAction selectAndLockTransporters = create(type, "VmwareSelectAndLockTransporters");
                JobObjectAction recoveryBackupDataCopy = create(type, "VmwareRecoveryBackupDataCopy");

                // Order matters: checks run before the lock and again after it, then transporters
                // are selected and locked before bandwidth is allocated and data is copied.
                return new GetJobObjectActionsResponse(CollectionUtils.arl(
                        (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                        (SupportsMainJoRun) create(type, "RecoveryBackupLockResources"),
                        (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
                        (SupportsMainJoRun) selectAndLockTransporters,
                        (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                        (SupportsMainJoRun) recoveryBackupDataCopy
                ), CollectionUtils.arl(
                        (SupportsPostJoRun) selectAndLockTransporters,
                        (SupportsPostJoRun) recoveryBackupDataCopy));
            // Unlike the backup strategy, this message does not name the rejected action type.
            default:
                throw new FeatureNotSupportedException("unsupported action");
        }
    }
}
