package com.company.product.services.core.progress;

/**
 * Work ended because it was asked to stop.
 */
public class ExecutionStoppedException extends Exception {

	public ExecutionStoppedException() {
	}

	public ExecutionStoppedException(String message) {
		super(message);
	}
}
