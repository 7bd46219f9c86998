package com.company.product.services.util.lock.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.lock.model.LockMetadata;
import com.company.product.services.util.lock.model.LockOwner;

import lombok.Getter;

/**
 * Sent when a lock is granted; recursive tells that the holder already had it.
 */
@Getter
@EventObject(
        uuid = "5C0A2B7E91D64F3B8E1A0F6D2C4B9A71",
        id = "lock001",
        isTransient = true,
        supportsJobs = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class ObjectLockedEvent extends AbstractEvent {

    private final LockMetadata lockMetadata;
    private final LockOwner owner;
    private final boolean recursive;

    public ObjectLockedEvent(LockMetadata lockMetadata, LockOwner owner, boolean recursive) {
        this.lockMetadata = lockMetadata;
        this.owner = owner;
        this.recursive = recursive;
    }
}
