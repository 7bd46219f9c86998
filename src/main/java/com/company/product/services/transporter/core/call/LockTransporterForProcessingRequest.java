package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Locks a transporter for a job or session. With wakeupTransporter a powered off transporter VM
 * is powered on once the lock is granted.
 */
@Getter
@AllArgsConstructor
public class LockTransporterForProcessingRequest {
    private final TransporterHost transporterHost;
    private final LockOwner owner;
    private final LockingConstants.LOCK_REASON lockReason;
    private final boolean exclusive;
    private final boolean bindToThread;
    private final boolean wakeupTransporter;
}
