package com.company.product.services.core.progress;

/**
 * Tells long work whether it has been asked to stop.
 */
public interface StopListener {

	boolean isStopped();
}
