/*
 * Supplies the ordered actions for running one VME backup job object, plus the subset that also
 * takes part in a post phase. At startup init registers this bean with jobRunnerService under the
 * BACKUP job type and the VME hypervisor type. getJobObjectActions handles only the RUN action
 * type. Three actions are created once and placed in both the main and post lists, so each of
 * those instances must implement both SupportsMainJoRun and SupportsPostJoRun.
 */
package com.company.product.hypervisors.vme.job.run.strategy.jobObject;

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

import java.util.List;

import org.springframework.stereotype.Component;

@Component("VmeBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy
{
    /**
     * Runs once after dependency injection, so jobRunnerService, beanFactory and beanName are
     * already set. It registers the bean fetched from beanFactory by beanName rather than this, so
     * the object handed over is the container's instance, which can be a proxy.
     */
    @PostConstruct
    private void init()
    {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.VME,
                (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }


    /**
     * Synchronized on this bean, so concurrent callers build their lists one at a time. Each call
     * creates fresh action objects, and jobObject and context are not read here.
     */
    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject jobObject, JobRunContext context)
    {
        // Any action type other than RUN fails at once with FeatureNotSupportedException, and the
        // message names the rejected type.
        if (actionType != ACTION_TYPE.RUN)
        {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;

        // These are kept in locals because the same instances are reused in the post list below.
        // The post phase therefore gets the objects that ran in the main phase, not new ones from
        // create.
        JobObjectAction selectAndLockTransporters = create(type, "VmeSelectAndLockTransporters");
        JobObjectAction backupDataCopy = create(type, "VmeBackupDataCopy");

        // This is cast at creation because it goes straight into the main list. The cast throws
        // ClassCastException if the created action is not a SupportsMainJoRun.
        SupportsMainJoRun backupLockResources = (SupportsMainJoRun) create(
                type, "BackupLockResources");
        JobObjectAction selectTargetRepository = create(type, "SelectTargetBackupRepository");
        // Main actions in list order: target repository selection and the pre-lock precondition
        // check come before resource locking. Transporter selection, bandwidth allocation, source
        // VM preparation and backup mode selection all come before the data copy, and the
        // savepoint policy step is last.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                (SupportsMainJoRun) selectTargetRepository,
                (SupportsMainJoRun) create(type, "BackupEnforcePreconditionsBeforeLock"),
                backupLockResources,
                (SupportsMainJoRun) create(type, "VmeRefreshJobObjectResources"),
                (SupportsMainJoRun) create(type, "VmeBackupEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) create(type, "VmeSelectDifferentialMode"),
                (SupportsMainJoRun) selectAndLockTransporters,
                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                (SupportsMainJoRun) create(type, "PrepareSourceVm"),
                (SupportsMainJoRun) create(type, "SelectBackupMode"),
                (SupportsMainJoRun) backupDataCopy,
                (SupportsMainJoRun) create(type, "ApplySavepointPolicyToTargetObject")
        );

        // The post list runs in the order transporters, target repository, data copy. Each cast
        // requires the shared instance to also implement SupportsPostJoRun.
        return new GetJobObjectActionsResponse(runActions, CollectionUtils.arl(
                (SupportsPostJoRun) selectAndLockTransporters,
                (SupportsPostJoRun) selectTargetRepository,
                (SupportsPostJoRun) backupDataCopy));
    }
}
