package com.company.product.services.util.lock.model;

import com.company.product.services.util.lock.LockingConstants;

import java.util.Collection;

import lombok.Getter;

/**
 * Whether an object is locked shared and/or exclusively, with the reasons and owners of its locks.
 */
@Getter
public class LockedStatus {

    private final boolean shared;
    private final boolean exclusive;
    private final Collection<LockingConstants.LOCK_REASON> lockReasons;
    private final Collection<LockOwner> lockOwners;

    public LockedStatus(boolean shared, boolean exclusive, Collection<LockingConstants.LOCK_REASON> lockReasons, Collection<LockOwner> lockOwners) {
        this.shared = shared;
        this.exclusive = exclusive;
        this.lockReasons = lockReasons;
        this.lockOwners = lockOwners;
    }

    @Override
    public String toString() {
        return "LockedStatus{shared=" + shared + ", exclusive=" + exclusive + ", reasons=" + lockReasons + ", owners=" + lockOwners + "}";
    }
}
