package com.company.product.api.plugin.features.itemrestore.call;

/**
 * A call on an item recovery session. The caller may stop it while it runs; the session checks
 * {@link #isStop()} as it goes.
 */
public abstract class Request {
	private volatile boolean stop;

	public boolean isStop() {
		return stop;
	}

	public Request setStop(boolean stop) {
		this.stop = stop;
		return this;
	}
}
