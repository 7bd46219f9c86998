package com.company.product.services.core.closure;

/**
 * A block of work whose result is typed by the caller that receives it.
 */
public interface ExecuteAndReturnClosure {

	<T> T execute() throws Exception;
}
