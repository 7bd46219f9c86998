package com.company.product.services.core.closure;

/**
 * A block of work that takes one parameter and returns a result typed by the caller.
 *
 * @param <P> the type of the parameter
 */
public interface ExecuteClosure2<P> {

	<T> T execute(P param);
}
