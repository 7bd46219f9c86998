/*
 * Holds a single static ReentrantLock shared by its callers; the class cannot be instantiated.
 */
package com.company.product.services.multitenancy.util;

import java.util.concurrent.locks.ReentrantLock;

public final class RemoteTenantAllocationLock {
    public static final ReentrantLock LOCK = new ReentrantLock();

    private RemoteTenantAllocationLock() {
    }
}
