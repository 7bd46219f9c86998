package com.company.product.services.core.progress;

/**
 * Receives the progress of work.
 */
@FunctionalInterface
public interface ProgressWriter {

	void writeProgress(int progress);
}
