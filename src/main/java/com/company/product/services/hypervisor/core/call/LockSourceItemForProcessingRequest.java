package com.company.product.services.hypervisor.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Locks a source item for a job. Shared unless exclusive is set.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LockSourceItemForProcessingRequest {
    private LockOwner lockOwner;
    private Identifiable sourceObject;
    private boolean exclusive;
    private boolean bindToThread;
    private LockingConstants.LOCK_REASON lockReason;
}
