package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

/**
 * The actions of each item of a backup job into a repository, for a hypervisor whose items need no
 * differential mode or source preparation: the target repository is selected, the resources locked
 * and checked, transporters selected and the data copied under the hypervisor's own actions (named
 * with its prefix), then the retention applied. init() registers the strategy with the job runner.
 */
public abstract class AbstractRepositoryBackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    private final CommonConstants.HvType hvType;

    private final String actionPrefix;

    private final String applySavepointPolicyAction;

    /**
     * @param applySavepointPolicyAction the bean name of the action that applies the retention to
     *            the item's backup
     */
    protected AbstractRepositoryBackupJobObjectRunStrategy(CommonConstants.HvType hvType, String actionPrefix,
            String applySavepointPolicyAction) {
        this.hvType = hvType;
        this.actionPrefix = actionPrefix;
        this.applySavepointPolicyAction = applySavepointPolicyAction;
    }

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, hvType, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext) {
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        EventConstants.ACTIVITY backup = EventConstants.ACTIVITY.BACKUP;
        JobObjectAction selectTargetRepository = create(backup, "SelectTargetBackupRepository");
        JobObjectAction selectAndLockTransporters = create(backup, actionPrefix + "SelectAndLockTransporters");
        JobObjectAction backupDataCopy = create(backup, actionPrefix + "BackupDataCopy");
        return new GetJobObjectActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainJoRun) selectTargetRepository,
                        (SupportsMainJoRun) create(backup, "BackupEnforcePreconditionsBeforeLock"),
                        (SupportsMainJoRun) create(backup, "BackupLockResources"),
                        (SupportsMainJoRun) create(backup, actionPrefix + "BackupEnforcePreconditionsAfterLock"),
                        (SupportsMainJoRun) selectAndLockTransporters,
                        (SupportsMainJoRun) create(backup, "AllocateBandwidth"),
                        (SupportsMainJoRun) create(backup, "SelectBackupMode"),
                        (SupportsMainJoRun) backupDataCopy,
                        (SupportsMainJoRun) create(backup, applySavepointPolicyAction)),
                CollectionUtils.arl(
                        (SupportsPostJoRun) selectAndLockTransporters,
                        (SupportsPostJoRun) selectTargetRepository,
                        (SupportsPostJoRun) backupDataCopy));
    }
}
