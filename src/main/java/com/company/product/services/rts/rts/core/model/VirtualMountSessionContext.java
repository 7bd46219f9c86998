package com.company.product.services.rts.rts.core.model;

import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.services.flr.core.model.AbstractFlrSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;

/**
 * Session state of a virtual mount session: the disks of a savepoint mounted through a recovery
 * agent session, listed and searched for application items.
 */
public class VirtualMountSessionContext extends AbstractFlrSessionContext<VirtualMountSessionContext> {

    /**
     * The plugin-side session of the mount; null until the mount is open.
     */
    private volatile VirtualMountSession virtualMountSession;
    /**
     * True while the mount is being opened, so that the session is kept alive meanwhile.
     */
    private volatile boolean openingInProgress;
    /**
     * Volatile so that a searcher set while listing on one thread is seen by a search on another.
     */
    private volatile VirtualMountContextSearcher virtualMountContextSearcher;
    /**
     * The last listing of the session, kept with the session.
     */
    private volatile FlrSessionListResult virtualMountSessionListResult;

    /**
     * Only the uuid is set; every other field keeps its default until assigned.
     */
    public VirtualMountSessionContext(String uuid) {
        this.uuid = uuid;
    }

    public VirtualMountSession getVirtualMountSession() {
        return virtualMountSession;
    }

    public VirtualMountSessionContext setVirtualMountSession(VirtualMountSession virtualMountSession) {
        this.virtualMountSession = virtualMountSession;
        return this;
    }

    public boolean isOpeningInProgress() {
        return openingInProgress;
    }

    public VirtualMountSessionContext setOpeningInProgress(boolean openingInProgress) {
        this.openingInProgress = openingInProgress;
        return this;
    }

    public VirtualMountContextSearcher getVirtualMountContextSearcher() {
        return virtualMountContextSearcher;
    }

    public VirtualMountSessionContext setVirtualMountContextSearcher(VirtualMountContextSearcher virtualMountContextSearcher) {
        this.virtualMountContextSearcher = virtualMountContextSearcher;
        return this;
    }

    /**
     * Drops the searcher, so that the next search lists anew.
     */
    public void clearVirtualMountContextSearcher() {
        this.virtualMountContextSearcher = null;
    }

    /**
     * The result of the last listing of the session, which the searchers search in.
     */
    public FlrSessionListResult getVirtualMountSessionListResult() {
        return virtualMountSessionListResult;
    }

    public VirtualMountSessionContext setVirtualMountSessionListResult(FlrSessionListResult virtualMountSessionListResult) {
        this.virtualMountSessionListResult = virtualMountSessionListResult;
        return this;
    }

    @Override
    protected VirtualMountSessionContext me() {
        return this;
    }
}
