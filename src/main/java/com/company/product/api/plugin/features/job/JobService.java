package com.company.product.api.plugin.features.job;

import com.company.product.api.plugin.features.job.call.CleanupJobRequest;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;

public interface JobService {
	ExtendedCallResult execute(ExecuteJobRequest executeJobRequest);

	void close(CloseJobRequest closeJobRequest);

	void cleanup(CleanupJobRequest cleanupJobRequest);

}
