/*
 * Takes an exclusive lock on the job, with reason RUN, in the main run and releases it in the post
 * run. The lock result travels between the two phases as a LockJobState stored in the
 * JobRunContext, so postRun only unlocks what run acquired. A refused lock raises a
 * JobCannotLockEvent alarm and a retryable failure. Any thrown error is logged and turned into a
 * failed response.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.events.JobCannotLockEvent;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This action takes an exclusive lock on the job for the ongoing run period and releases it after the run.
 */
@Component(LockJob.BEAN_NAME)
@Scope("prototype")
public class LockJob extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "LockJob";

    @Autowired
    private LockService lockService;

    /**
     * Shared by every instance; the owner label is resolved through Lang once, when the class is
     * loaded.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create(Lang.get("services.jobrunner.job.action.job.lock"));

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            // Requests the lock for the whole job; the result is kept so that postRun can release
            // exactly this lock.
            LockResult lock = lockService.lock(LockRequest.exclusive(job, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.RUN));
            RunJobActionResponse response;
            if (lock.notGranted()) {
                // Reads the job's current lock reasons so the alarm can say why the lock was
                // refused.
                final Collection<LockingConstants.LOCK_REASON> lockReasons = lockService.getLockedStatus(job).getLockReasons();
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                        new JobCannotLockEvent(job, lockReasons));
                // Marked retryable, whereas the failure returned from the catch below does not set
                // retry.
                response = RunJobActionResponse.failed(Lang.get("services.jobrunner.job.action.cannot.lock"))
                        .setCanRetry(true);
            } else {
                // Only a granted lock is stored; postRun looks this state up by its class.
                jobRunContext.addActionState(new LockJobState(lock));
                response = RunJobActionResponse.succeeded();
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            // Null when run was not executed for this context or the lock was not granted; then
            // nothing is unlocked and the post run still succeeds.
            LockJobState lockJobState = request.getContext().getActionState(LockJobState.class);
            if (lockJobState != null) {
                lockService.unlock(lockJobState.getLockResult());
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    /**
     * Holds the lock result acquired during the run of the job
     */
    private static class LockJobState {

        /**
         * Set once in the constructor and read by postRun to unlock.
         */
        private LockResult lockResult;

        LockJobState(LockResult lockResult) {
            this.lockResult = lockResult;
        }

        public LockResult getLockResult() {
            return lockResult;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JobProcessLogicalStep.STEP getMainJobProcessLogicalStep() {
        // The main run and the post run report separate logical steps, so locking and unlocking
        // are tracked apart.
        return JobProcessLogicalStep.STEP.PRE_LOCK_JOB;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JobProcessLogicalStep.STEP getPostJobProcessLogicalStep() {
        return JobProcessLogicalStep.STEP.POST_LOCK_JOB;
    }
}
