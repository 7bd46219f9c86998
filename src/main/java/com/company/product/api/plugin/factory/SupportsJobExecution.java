package com.company.product.api.plugin.factory;

import com.company.product.api.plugin.features.job.JobService;

/**
 * A plugin that runs jobs.
 */
public interface SupportsJobExecution {

	JobService getJobService();
}
