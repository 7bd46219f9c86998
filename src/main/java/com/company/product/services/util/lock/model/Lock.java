package com.company.product.services.util.lock.model;

/**
 * The outcome of a lock attempt: either granted, or refused with the first lock that blocked it.
 */
public interface Lock {

    boolean granted();

    BlockingLockInfo getFirstBlockingLockInfo();
}
