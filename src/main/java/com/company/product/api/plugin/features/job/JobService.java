package com.company.product.api.plugin.features.job;

import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;

/**
 * Runs the jobs of a plugin: a job is executed, reporting its progress to the request's listeners,
 * then closed; a job that ended badly can have what it left behind cleaned up.
 */
public interface JobService {

	ExtendedCallResult execute(ExecuteJobRequest request);

	void close(CloseJobRequest request) throws GenericException;

	void cleanup(CleanupJobRequest request) throws GenericException;
}
