package com.company.product.api.plugin.misc.progress;

/**
 * Receives the progress of a call that looks for items: how many it has found so far and how far
 * it has come, in percent.
 */
@FunctionalInterface
public interface ItemProgressListener {

	void report(int totalFound, int progress);
}
