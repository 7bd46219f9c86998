package com.company.product.services.job.management.facade.security;

/**
 * Puts back into the target what the source holds for one part of an object, undoing the changes
 * to that part; returns the target.
 */
@FunctionalInterface
public interface Revertible<S, T> {

    T revert(S source, T target);
}
