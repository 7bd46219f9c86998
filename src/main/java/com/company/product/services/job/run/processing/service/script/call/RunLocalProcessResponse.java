package com.company.product.services.job.run.processing.service.script.call;

import com.company.product.services.core.request.Response;

/**
 * Outcome of a local process run; a failure carries its reason.
 */
public class RunLocalProcessResponse extends Response {

	public RunLocalProcessResponse failed(String reason) {
		setResult(RESULT.FAILED);
		setReason(reason);
		return this;
	}
}
