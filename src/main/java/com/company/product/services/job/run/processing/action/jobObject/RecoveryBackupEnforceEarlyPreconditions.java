package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackups;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Early preconditions for recovery from a backup: the source backup and the savepoint to recover
 * must be ready before any resource is locked. Recovery from tape has nothing to check on the
 * source side.
 */
@Component(RecoveryBackupEnforceEarlyPreconditions.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupEnforceEarlyPreconditions extends AbstractEnforcePreconditionsForBackups {

    public static final String BEAN_NAME = "RecoveryBackupEnforcePreconditionsBeforeLock";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS, Job.TYPE.RECOVERY_VMS_FROM_TAPE);

    /**
     * Set once the checks pass, so later calls on this instance succeed without checking again.
     */
    private boolean hasRunOnce = false;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        if (hasRunOnce) {
            return RunJobObjectActionResponse.succeeded();
        }

        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // A null response means the source is ready; any other ends the action as it is.
            RunJobObjectActionResponse readiness = checkSourceRepositoryReadyForUse(job, jobObjectRunContext.getSourceObject());
            hasRunOnce = readiness == null;
            return readiness != null ? readiness : RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
