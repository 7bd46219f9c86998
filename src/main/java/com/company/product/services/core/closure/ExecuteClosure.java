package com.company.product.services.core.closure;

/**
 * A block of work without a result, run by a caller such as a transaction or a tenant context.
 */
@FunctionalInterface
public interface ExecuteClosure {

	void execute() throws Exception;
}
