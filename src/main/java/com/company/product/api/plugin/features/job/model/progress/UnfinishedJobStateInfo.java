package com.company.product.api.plugin.features.job.model.progress;

/**
 * A report of a job that is still running.
 */
public interface UnfinishedJobStateInfo extends JobStateInfo {

	/**
	 * Progress in hundredths of a percent (0 to 10000).
	 */
	int getProgress();
}
