/*
 * Limits how many job objects of one job run perform VM verification at once, through a
 * slot-counting state shared in the run context. doLocking lazily creates that state with the
 * job's verification limit. It takes a slot at once if one is free, and otherwise yields the
 * object gate while it blocks, checking after each attempt whether the object was stopped. A held
 * slot is remembered in an instance flag so that runCleanupAfterMainRun releases it.
 */
package com.company.product.services.job.run.processing.action.jobObject.vmVerification;

import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.ObjectGateYield;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractLockVmVerificationResources extends AbstractJobObjectAction
	implements SupportsMainJoRun, SupportsCleanupJoRun {

	@Autowired
	protected JobExecutionStepService jobExecutionStepService;
	private static final Object LOCK = new Object();

	// Whether this action holds a verification slot that cleanup must release
	private boolean acquired = false;

	protected RunJobObjectActionResponse doLocking(RunJobObjectActionRequest request) {

		try {
			JobObjectRunContext jobObjectRunContext = request.getContext();
			JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();

			JobRunContext jobRunContext = jobObjectRunContext.getParentContext();

			LockVmVerificationResourcesState state = jobRunContext.getActionState(LockVmVerificationResourcesState.class);

			if (state == null) {
				synchronized (LOCK) {
					// Read again under the lock so concurrent job objects of the same run end up
					// sharing one state instead of each adding its own.
					state = jobRunContext.getActionState(LockVmVerificationResourcesState.class);
					if (state == null) {
						jobRunContext.addActionState(state = new LockVmVerificationResourcesState(jobRunContext.getJob().getJobOptions().getVmVerificationLimit()));
					}
				}
			}

			// This local shadows the field; the field is set only after the loop, once a slot is
			// actually held.
			boolean acquired = state.tryAcquire();
			boolean stopped = false;

			// Yield the object gate while blocked waiting for a free slot
			try (ObjectGateYield ignored = acquired ? ObjectGateYield.NONE : request.getJobObjectRunListener().yieldObjectGateWhileBlocking()) {
				// With a limit of 2 and both slots taken, tryAcquire fails, the gate is yielded,
				// acquire blocks until a slot frees and returns true, the stop check passes and
				// the loop ends, restoring the gate when the try block closes.
				do {
					// No slot yet, wait for one
					if (!acquired) {
						try {
							acquired = state.acquire();
						} catch (InterruptedException e) {
							// An interrupted wait returns stopped without updating the step's
							// verification state and with no slot held.
							alerter.error(e);

							// Stopped during acquire
							return RunJobObjectActionResponse.stopped();
						}
					}

					// Checked even after an immediate tryAcquire, so a stopped object gives its
					// slot back at once.
					stopped = jobObjectRunContext.isStopped();

					// If the job is stopped, release the semaphore
					if (stopped) {
						if (acquired) {
							state.release();
							acquired = false;
						}

						jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.STOPPED);
						break;
					}

				} while (false == acquired);
			}

			if (acquired) {
				this.acquired = true;
			}

			return stopped ? RunJobObjectActionResponse.stopped() : RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.error(t);
			// Any unexpected error, including one while creating the shared state, ends the action
			// as failed with retry disabled.
			return RunJobObjectActionResponse.failed(t).setCanRetry(false);
		}
	}

	@Override
	public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {

		// If we did not acquire the lock, we may just leave
		if (!acquired) {
			return RunJobObjectActionResponse.succeeded();
		}

		// Reads the state from the parent run context where doLocking stored it; a missing state
		// is treated as nothing to release.
		JobRunContext jobRunContext = request.getParentContext();
		LockVmVerificationResourcesState state = jobRunContext.getActionState(LockVmVerificationResourcesState.class);

		if (state == null) {
			return RunJobObjectActionResponse.succeeded();
		}

		state.release();
		return RunJobObjectActionResponse.succeeded();
	}
}
