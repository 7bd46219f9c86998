package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.services.job.executionStep.model.JobExecutionStep;

import java.util.List;

/**
 * Per-step notifications: the lifecycle state, the logical-steps report, and hooks to yield the
 * object gate (see {@link ObjectGateYield}).
 */
public abstract class StepStateListener {

	public abstract void reportJobObjectState(JobExecutionStep.STATE state);

	public abstract boolean reportJobObjectLogicalStep(List<LogicalStepInfo> logicalSteps);

	/**
	 * Yields the object gate slot for the duration of a blocking wait. Default is a no-op.
	 */
	public ObjectGateYield yieldObjectGateWhileBlocking() {
		// A listener that does not override this keeps its slot while blocked. Callers can always
		// close the result.
		return ObjectGateYield.NONE;
	}

	/**
	 * Yields the object gate slot while this job waits its turn in an ordered wait. Default is a
	 * no-op.
	 */
	public ObjectGateYield yieldObjectGateForOrderedWait() {
		// Same contract as yieldObjectGateWhileBlocking: without an override, the slot is held
		// during the ordered wait.
		return ObjectGateYield.NONE;
	}
}
