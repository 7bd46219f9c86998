package com.company.product.api.plugin.features.job.model;

/**
 * A job that a plugin runs: each hypervisor's backup, replication and recovery job is one.
 */
public interface Job {

	/**
	 * The state that a job reports.
	 */
	enum JobState {
		RUNNING, DATA_COPY, SUCCEEDED, FAILED, STOPPED
	}
}
