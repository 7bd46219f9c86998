package com.company.product.api.plugin.features.job.model.progress;

import com.company.product.api.plugin.features.job.model.Job;

/**
 * A report of a running job's state.
 */
public interface JobStateInfo {

	Job.JobState getState();
}
