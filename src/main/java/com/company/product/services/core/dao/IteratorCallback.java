package com.company.product.services.core.dao;

/**
 * Receives the items of a query one at a time.
 *
 * @param <T> the type of the items
 */
@FunctionalInterface
public interface IteratorCallback<T> {

	void process(T item);
}
