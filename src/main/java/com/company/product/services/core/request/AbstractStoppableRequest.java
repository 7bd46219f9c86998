package com.company.product.services.core.request;

import com.company.product.services.core.progress.StopListener;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A request whose operation stops when its stop listener says so.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class AbstractStoppableRequest extends AbstractRequest {

	private StopListener stopListener;

	public boolean isStopped() {
		return stopListener != null && stopListener.isStopped();
	}
}
