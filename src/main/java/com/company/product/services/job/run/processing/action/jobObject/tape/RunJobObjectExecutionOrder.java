/*
 * Prototype-scoped job object action that makes backup copy and tape recovery job objects start in
 * the order kept by the TapeCartridgeExecutionOrderState found in the parent context. run returns
 * at once when isMyTurn accepts the object's id. Otherwise it marks the step waiting, yields the
 * object gate and polls until the turn comes or the job is stopped. postRun then either finishes
 * or removes the object's source vid in that shared order state, depending on whether run reached
 * its turn. Both methods share the run flag, so they must be called on the same instance, run
 * first.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.reporting.ObjectGateYield;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RunJobObjectExecutionOrder.BEAN_NAME)
@Scope("prototype")
public class RunJobObjectExecutionOrder extends AbstractJobObjectTapeAction implements SupportsMainJoRun, SupportsPostJoRun {

	/**
	 * Set only once run has passed the ordering wait; postRun reads it to choose finish over
	 * remove.
	 */
	private boolean run = false;
	public static final String BEAN_NAME = "RunJobObjectExecutionOrder";
	/**
	 * Only these three job types pass assertSupportedJob in run.
	 */
	private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP_COPY,
			Job.TYPE.RECOVERY_VMS_FROM_TAPE, Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		final Job job = request.getContext().getJob();
		final SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
		// The order state comes from the parent (job-level) context, so all job objects of the job
		// see the same queue.
		final TapeCartridgeExecutionOrderState executionOrder = getJobTapeActionState(request.getParentContext());
		try {
			assertSupportedJob(job, SUPPORTED_JOB_TYPE);
			alerter.l7info("services.tape.jo.execution.order.waits.for.start", executionOrder.toStringJobObject(sourceObject));
			final JobExecutionStep step = gr.reattach(request.getContext().getJobExecutionStep());
			// Checked once before any waiting so an object whose turn has already come is never
			// marked waiting.
			boolean wait = !executionOrder.isMyTurn(sourceObject.getId());
			if (isJobStopped(request)) {
				return RunJobObjectActionResponse.stopped();
			} else if (wait) {
				// Cleared by markNotWaiting further down once the turn arrives and the job has not
				// been stopped.
				jobExecutionStepService.markWaiting(step, null, null, null, null);
				// Give up the object gate while waiting for this object's turn
				ObjectGateYield orderedWait = request.getJobObjectRunListener().yieldObjectGateForOrderedWait();
				// Try-with-resources closes the yield on every exit from the loop, including the
				// stopped returns inside it.
				try (ObjectGateYield ignored = orderedWait) {
					while (wait) {
						wait = !executionOrder.isMyTurn(sourceObject.getId());
						if (isJobStopped(request)) {
							return RunJobObjectActionResponse.stopped();
						} else if (wait) {
							try {
								// 15000 / 1000 gives 15 one-second sleeps, so the turn is
								// re-checked about every 15 seconds while a stop is noticed within
								// about a second.
								int sleepTime = 1000;
								int maxSleepTime = 15000;
								int countSleep = maxSleepTime / sleepTime;
								for (int count = 1; count <= countSleep; count++) {
									if (isJobStopped(request)) {
										return RunJobObjectActionResponse.stopped();
									}
									Thread.sleep(sleepTime);
								}
							} catch (InterruptedException e) {
								// Restores the interrupt flag so code up the stack still sees the
								// interruption, then fails with the exception as reason.
								Thread.currentThread().interrupt();
								return RunJobObjectActionResponse.failed().setReason(e);
							}
						}
					}
				}
				// Checked after the yield is closed; if the gate may not be continued, the object
				// ends as stopped instead of running.
				if (!orderedWait.canContinue()) {
					return RunJobObjectActionResponse.stopped();
				}
			}
			// Set before the final stop check, so an object stopped right after its turn arrives
			// is finished in postRun rather than removed.
			run = true;
			if (isJobStopped(request)) {
				return RunJobObjectActionResponse.stopped();
			}
			jobExecutionStepService.markNotWaiting(step);
			alerter.l7info("services.tape.jo.execution.order.starts", executionOrder.toStringJobObject(sourceObject));
			return RunJobObjectActionResponse.succeeded();
		} catch (Throwable t) {
			alerter.l7info("services.tape.jo.execution.order.failed", executionOrder.toStringJobObject(sourceObject));
			alerter.error(t);
			return RunJobObjectActionResponse.failed().setThrowable(t).setCanRetry(false);
		}
	}

	@Override
	public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
		SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
		// Objects that got their turn are finished in the order state; ones that never did are
		// removed from it.
		if (run) {
			getJobTapeActionState(request.getParentContext()).finish(sourceObject.getSourceVid());
		} else {
			getJobTapeActionState(request.getParentContext()).remove(sourceObject.getSourceVid());
		}
		alerter.l7info("services.tape.jo.execution.order.finished", InventoryTypeService.toVid(sourceObject),
						sourceObject.getSourceVid(), sourceObject.getTargetVid());
		return RunJobObjectActionResponse.succeeded();
	}

	/**
	 * A null context counts as not stopped.
	 */
	private static boolean isJobStopped(RunJobObjectActionRequest request) {
		return request.getContext() != null && request.getContext().isStopped();
	}

}
