/*
 * Supplies the per-object action plan for physical backup jobs. On bean initialization it
 * registers itself with the job runner for the backup job type on the physical hypervisor type.
 * For each source object it returns ordered main-run and post-run actions, and it serves the RUN
 * action type only. Three actions are built once and reused in the post-run list, so the instance
 * that selected the repository, locked transporters or copied data is the one that later handles
 * its post step.
 */
package com.company.product.hypervisors.physical.job.run.strategy.jobObject;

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

@Component("PhysicalBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Registers the bean the factory returns under beanName rather than this. The cast fails at
     * startup if that bean is not a JobObjectRunStrategy.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.PHYSICAL
                , (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Synchronized on this bean, so concurrent calls build their action lists one at a time. The
     * sourceObject and jobRunContext parameters are not read here, so every object receives the
     * same sequence of action names.
     */
    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions
            (JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext) {
        // Any action type other than RUN throws FeatureNotSupportedException before any action is
        // created.
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }

        EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.BACKUP;
        JobObjectAction selectAndLockTransporters = create(activity, "PhysicalSelectAndLockTransporters");
        JobObjectAction backupDataCopy = create(activity, "PhysicalBackupDataCopy");
        JobObjectAction selectTargetRepository = create(activity, "SelectTargetBackupRepository");


        // The target repository is chosen first, and preconditions are checked both before and
        // after the resource lock. Transporters and bandwidth are set up before the data copy, and
        // the two log truncation steps follow the copy. Those two truncation actions are created
        // under their own activities instead of BACKUP.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                (SupportsMainJoRun) selectTargetRepository,
                (SupportsMainJoRun) create(activity, "BackupEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create(activity, "BackupLockResources"),
                (SupportsMainJoRun) create(activity, "RefreshJobObjectResources"),
                (SupportsMainJoRun) create(activity, "PhysicalBackupEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) selectAndLockTransporters,
                (SupportsMainJoRun) create(activity, "AllocateBandwidth"),
                (SupportsMainJoRun) create(activity, "PreTruncateExchangeLogs"),
                (SupportsMainJoRun) create(activity, "SelectBackupMode"),
                (SupportsMainJoRun) create(activity, "FileSystemStructureAction"),
                (SupportsMainJoRun) backupDataCopy,
                (SupportsMainJoRun) create(activity, "ApplySavepointPolicyToTargetObject"),
                (SupportsMainJoRun) create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                (SupportsMainJoRun) create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs")
        );
        // The post-run list holds only the three shared actions, in the order transporters,
        // repository, data copy.
        return new GetJobObjectActionsResponse(
                runActions,
                CollectionUtils.arl(
                        (SupportsPostJoRun) selectAndLockTransporters,
                        (SupportsPostJoRun) selectTargetRepository,
                        (SupportsPostJoRun) backupDataCopy
                )
        );
    }
}
