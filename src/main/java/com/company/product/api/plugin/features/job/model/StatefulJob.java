package com.company.product.api.plugin.features.job.model;

/**
 * A job that can resume from the state it saved when it last stopped.
 */
public interface StatefulJob {

	/**
	 * The state saved by the previous run, or null to start afresh.
	 */
	byte[] getCustomState();

	StatefulJob setCustomState(byte[] customState);
}
