/*
 * Holds the state of one disk mount session: the virtual mount session it drives, a request id,
 * and flags for a recovery in progress and for a malware scan session. The setters for the session
 * and the flags return the same object for chaining, and me() gives the base class the typed
 * instance.
 */
package com.company.product.services.rts.rts.core.model;

import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.services.flr.core.model.AbstractFlrSessionContext;

public class DiskMountSessionContext extends AbstractFlrSessionContext<DiskMountSessionContext> {

    /**
     * Volatile, so a session set on one thread is visible to other threads that read it.
     */
    private volatile VirtualMountSession virtualMountSession;
    private String requestId;
    /**
     * This class keeps its own recovery flag, set directly by callers, instead of using the base
     * class's operation state.
     */
    private boolean recoveryInProgress;
    private boolean malwareScanSession;

    public DiskMountSessionContext(String uuid) {
        this.uuid = uuid;
    }

    public VirtualMountSession getVirtualMountSession() {
        return virtualMountSession;
    }

    public DiskMountSessionContext setVirtualMountSession(VirtualMountSession virtualMountSession) {
        this.virtualMountSession = virtualMountSession;
        return this;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Returns void, unlike the other setters here, so it cannot be chained.
     */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public boolean isMalwareScanSession() {
        return malwareScanSession;
    }

    public DiskMountSessionContext setMalwareScanSession(boolean malwareScanSession) {
        this.malwareScanSession = malwareScanSession;
        return this;
    }

    public boolean isRecoveryInProgress() {
        return recoveryInProgress;
    }

    public DiskMountSessionContext setRecoveryInProgress(boolean recoveryInProgress) {
        this.recoveryInProgress = recoveryInProgress;
        return this;
    }

    /**
     * Returns this, so the base class's fluent methods return DiskMountSessionContext.
     */
    @Override
    protected DiskMountSessionContext me() {
        return this;
    }
}
