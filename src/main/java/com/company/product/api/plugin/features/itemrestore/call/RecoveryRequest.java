package com.company.product.api.plugin.features.itemrestore.call;

/**
 * A call of an item recovery operation that the caller may stop while it runs, by setting the
 * stop flag; a stop callback, when set, is told once the flag is first set.
 */
public class RecoveryRequest {

	/**
	 * Told when the call is stopped, to pass the stop on to where the call runs.
	 */
	@FunctionalInterface
	public interface StopCallback {

		void onStop();
	}

	private volatile boolean stop;
	private StopCallback stopCallback;

	/**
	 * True once the call was stopped.
	 */
	public boolean isStop() {
		return stop;
	}

	/**
	 * Setting the flag for the first time calls the stop callback.
	 */
	public RecoveryRequest setStop(boolean stop) {
		boolean newlyStopped = stop && !this.stop;
		this.stop = stop;
		StopCallback callback = this.stopCallback;
		if (newlyStopped && callback != null) {
			callback.onStop();
		}
		return this;
	}

	public StopCallback getStopCallback() {
		return stopCallback;
	}

	public RecoveryRequest setStopCallback(StopCallback stopCallback) {
		this.stopCallback = stopCallback;
		return this;
	}
}
