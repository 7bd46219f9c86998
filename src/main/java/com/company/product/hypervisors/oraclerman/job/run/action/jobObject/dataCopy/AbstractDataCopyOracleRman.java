package com.company.product.hypervisors.oraclerman.job.run.action.jobObject.dataCopy;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;

/**
 * Base of the Oracle RMAN data copies. RMAN moves the data itself, on the database host, so no
 * plugin data copy call is made; the step records how long the copy took.
 */
public abstract class AbstractDataCopyOracleRman extends AbstractDataCopy {

	/**
	 * Stores the seconds from startTime to now as the step's duration. A failure to store it is
	 * only logged, so it never changes the outcome of the copy.
	 */
	protected void saveDataCopyDuration(final JobExecutionStep step, final DateTime startTime) {
		if (step == null || startTime == null) {
			return;
		}
		try {
			final long seconds = (DatetimeUtils.getCurrentDatetime().getMillis() - startTime.getMillis()) / 1000L;
			gr.write(() -> {
				JobExecutionStep local = gr.reattach(step);
				if (local != null) {
					local.setDuration(seconds);
					gr.save(local);
				}
			});
		} catch (Throwable t) {
			alerter.error(t);
		}
	}
}
