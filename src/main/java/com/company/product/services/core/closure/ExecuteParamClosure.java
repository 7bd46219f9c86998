package com.company.product.services.core.closure;

/**
 * A block of work that takes one parameter and returns nothing.
 *
 * @param <P> the type of the parameter
 */
@FunctionalInterface
public interface ExecuteParamClosure<P> {

	void execute(P param) throws Exception;
}
