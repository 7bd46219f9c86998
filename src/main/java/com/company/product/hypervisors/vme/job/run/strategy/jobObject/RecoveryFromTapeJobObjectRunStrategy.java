/*
 * Builds the VME main and post action lists for restoring a backup from tape onto a virtual
 * machine, all under the RECOVER_BACKUP_FROM_TAPE_TO_VM activity. init registers this bean for the
 * RECOVERY_VMS_FROM_TAPE job type and the VME hypervisor type. The overridden hook from the tape
 * base class returns six main actions and a post list that reuses two of those same instances.
 */
package com.company.product.hypervisors.vme.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.tape.AbstractRecoveryFromTapeJobObjectRunStrategy;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("VmeRecoveryFromTapeJobObjectRunStrategy")
public class RecoveryFromTapeJobObjectRunStrategy extends AbstractRecoveryFromTapeJobObjectRunStrategy
{
    /**
     * Runs after injection. It registers the container's bean fetched by beanName, not this.
     */
    @PostConstruct
    private void init()
    {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.VME,
                (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Creates new actions on every call. The execution-order and data-copy actions are kept in
     * locals because the same instances must also appear in the post list.
     */
    @Override
    protected GetJobObjectActionsResponse getRecoveryFromTapeToVmJobObjectActions()
    {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;
        JobObjectAction runJobObjectExecutionOrder = create( type, "RunJobObjectExecutionOrder");
        JobObjectAction recoveryBackupDataCopy = create( type, "VmeRecoveryTapeBackupDataCopy");

        // Main list order is: precondition check, resource lock, second check, execution order,
        // bandwidth, data copy. The post list holds the data copy first and then the
        // execution-order action, which is the reverse of their main-list order.
        return new GetJobObjectActionsResponse(CollectionUtils.arl(
                (SupportsMainJoRun) create( type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create( type, "RecoveryBackupLockResources"),
                (SupportsMainJoRun) create( type, "RecoveryBackupEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) runJobObjectExecutionOrder,
                (SupportsMainJoRun) create( type, "AllocateBandwidth"),
                (SupportsMainJoRun) recoveryBackupDataCopy
        ), CollectionUtils.arl(
                (SupportsPostJoRun) recoveryBackupDataCopy,
                (SupportsPostJoRun) runJobObjectExecutionOrder));
    }
}
