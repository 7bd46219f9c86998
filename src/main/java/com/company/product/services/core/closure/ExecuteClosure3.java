package com.company.product.services.core.closure;

/**
 * A callback without parameters, result or checked exceptions.
 */
@FunctionalInterface
public interface ExecuteClosure3 {

	void execute();
}
