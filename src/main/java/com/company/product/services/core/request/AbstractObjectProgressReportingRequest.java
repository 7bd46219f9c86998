package com.company.product.services.core.request;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A request over several objects whose operation tells a handler about each object it has processed.
 *
 * @param <T> the type of the objects
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class AbstractObjectProgressReportingRequest<T> extends AbstractRequest {

	/**
	 * Told about each object once it has been processed.
	 */
	@FunctionalInterface
	public interface ObjectProcessedHandler<T> {
		void processed(T object);
	}

	private ObjectProcessedHandler<T> objectProcessedHandler;
}
