package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.services.core.progress.ProgressListener;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Holds the job execution id and the progress listener of a job run
 */
@Data
@AllArgsConstructor
@Accessors(chain = true)
public class JobRunListener {

	/**
	 * Lombok makes the setters return this, so they can be chained. It also derives equals and
	 * hashCode from both fields.
	 */
	private Long jobExecutionId;
	private ProgressListener progressListener;

}
