package com.company.product.api.plugin.misc.progress;

/**
 * Tells a plugin call whether its caller has stopped it.
 */
@FunctionalInterface
public interface StopCheckCallback {

	boolean isStopped();
}
