package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.misc.progress.StopCheckCallback;

/**
 * A call of an item recovery operation that the caller may stop while it runs, by setting the
 * stop flag or through a stop callback.
 */
public class RecoveryRequest {
	private volatile boolean stop;
	private StopCheckCallback stopCallback;

	/**
	 * True once the call was stopped, by the flag or by the stop callback.
	 */
	public boolean isStop() {
		return stop || (stopCallback != null && stopCallback.isStopped());
	}

	public RecoveryRequest setStop(boolean stop) {
		this.stop = stop;
		return this;
	}

	public StopCheckCallback getStopCallback() {
		return stopCallback;
	}

	public RecoveryRequest setStopCallback(StopCheckCallback stopCallback) {
		this.stopCallback = stopCallback;
		return this;
	}
}
