package com.company.product.services.core.request;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The result of an operation: finished, failed or stopped, with the reason of a failure.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Response {

	public enum RESULT {
		FINISHED,
		FAILED,
		STOPPED
	}

	private RESULT result;
	private String reason;

	public boolean isSuccess() {
		return result == RESULT.FINISHED;
	}

	public boolean isFailed() {
		return result == RESULT.FAILED;
	}

	public boolean isStopped() {
		return result == RESULT.STOPPED;
	}

	/**
	 * Marks the response as stopped and returns it.
	 */
	public Response stopped() {
		result = RESULT.STOPPED;
		return this;
	}
}
