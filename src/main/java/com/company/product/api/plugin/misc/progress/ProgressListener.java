package com.company.product.api.plugin.misc.progress;

/**
 * Receives the progress of a plugin call, in hundredths of a percent (0 to 10000).
 */
@FunctionalInterface
public interface ProgressListener {

	void report(int progress);
}
