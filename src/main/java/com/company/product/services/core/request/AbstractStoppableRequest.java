package com.company.product.services.core.request;

import com.company.product.services.core.progress.StopListener;

import lombok.Getter;

/**
 * A request whose operation stops when its stop listener says so.
 */
@Getter
public abstract class AbstractStoppableRequest extends AbstractRequest {

	private StopListener stopListener;

	/**
	 * Sets the stop listener; returns the request as the type the caller expects.
	 */
	@SuppressWarnings("unchecked")
	public <T extends AbstractStoppableRequest> T setStopListener(StopListener stopListener) {
		this.stopListener = stopListener;
		return (T) this;
	}

	public boolean isStopped() {
		return stopListener != null && stopListener.isStopped();
	}
}
