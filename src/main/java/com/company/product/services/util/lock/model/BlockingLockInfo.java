package com.company.product.services.util.lock.model;

import com.company.product.services.util.lock.LockingConstants;

import lombok.Getter;

/**
 * Who holds the lock that blocked a request, and why.
 */
@Getter
public class BlockingLockInfo {

    private final LockOwner lockOwner;
    private final LockingConstants.LOCK_REASON lockReason;

    public BlockingLockInfo(LockOwner lockOwner, LockingConstants.LOCK_REASON lockReason) {
        this.lockOwner = lockOwner;
        this.lockReason = lockReason;
    }

    @Override
    public String toString() {
        return "BlockingLockInfo{owner=" + lockOwner + ", reason=" + lockReason + "}";
    }
}
