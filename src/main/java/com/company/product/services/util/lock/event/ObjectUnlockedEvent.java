package com.company.product.services.util.lock.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.util.lock.model.LockMetadata;

import lombok.Getter;

/**
 * Sent on each unlock; wasDeleted tells whether the lock is gone or still held recursively.
 */
@Getter
@EventObject(
        uuid = "8E3F6A1C27B54D0A9C5E4B2F1D7A6C38",
        id = "lock002",
        isTransient = true,
        supportsJobs = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class ObjectUnlockedEvent extends AbstractEvent {

    private final LockMetadata lockMetadata;
    private final boolean wasDeleted;

    public ObjectUnlockedEvent(LockMetadata lockMetadata, boolean wasDeleted) {
        this.lockMetadata = lockMetadata;
        this.wasDeleted = wasDeleted;
    }
}
