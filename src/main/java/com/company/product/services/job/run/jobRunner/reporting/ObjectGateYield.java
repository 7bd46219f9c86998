package com.company.product.services.job.run.jobRunner.reporting;

/**
 * Handle for a yielded object gate slot; closing it ends the yield. The default is inert.
 */
public interface ObjectGateYield extends AutoCloseable {

	/**
	 * Lets callers use try-with-resources unconditionally; closing it does nothing.
	 */
	ObjectGateYield NONE = () -> {
	}; // No-op; close() here declares no checked exception.

	/**
	 * Whether the waiting job should keep waiting. Defaults to true.
	 */
	default boolean canContinue() {
		return true;
	}

	/**
	 * Declared without a checked exception, so try-with-resources needs no catch.
	 */
	@Override
	void close();
}
