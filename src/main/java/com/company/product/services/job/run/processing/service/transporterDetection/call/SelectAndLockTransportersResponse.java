/*
 * Result of transporter selection and locking, built through its static factories. Each fail
 * variant marks the result FAILED and stores an empty allocated load map. The success factory
 * marks it FINISHED and stores the chosen source and target hosts, the allocated load and the held
 * lock containers. Callers read canRetry to decide whether a failed selection may be tried again,
 * and read the throwable or reason to report the cause.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.core.request.Response;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SelectAndLockTransportersResponse extends Response {
    private boolean                   canRetry;
    /**
     * Set only by success, so on a failed response this field stays null.
     */
    private TransporterHost[]  		  transporterHosts; // 0 index is source, 1 index is destination
    private List<LockContainer> 	  lockContainers;
    private Map<Long, LoadDetailsHolder> allocatedLoad;
    private Throwable                 throwable;

    public static SelectAndLockTransportersResponse fail(boolean canRetry) {
        // The chain ends in setters inherited from Response, so its result is cast back to this
        // type. Allocated load is set to an empty map rather than null, so callers can read it
        // without a check.
        return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse()
                                                            .setCanRetry(canRetry)
                                                            .setAllocatedLoad(Collections.emptyMap())
                                                            .setResult(RESULT.FAILED);
    }

    public static SelectAndLockTransportersResponse fail(boolean canRetry, String reason) {
        return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse()
                                                            .setCanRetry(canRetry)
                                                            .setAllocatedLoad(Collections.emptyMap())
                                                            .setResult(RESULT.FAILED)
                                                            .setReason(reason);
    }

    public static SelectAndLockTransportersResponse failInvalidManualSetup() {
        // An invalid manual setup is reported as a retryable failure, with no reason and no
        // throwable.
        return fail(true);
    }

    public static SelectAndLockTransportersResponse fail(boolean canRetry, Throwable t) {
        // The reason is derived from the throwable through Utils.getDescription, and the throwable
        // itself is kept for callers that need the cause.
        return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse()
                                                            .setThrowable(t)
                                                            .setCanRetry(canRetry)
                                                            .setAllocatedLoad(Collections.emptyMap())
                                                            .setResult(RESULT.FAILED)
                                                            .setReason(Utils.getDescription(t));
    }

    public static SelectAndLockTransportersResponse success(TransporterHost source, TransporterHost target, Map<Long, LoadDetailsHolder> allocatedLoad, List<LockContainer> lockContainers) {
        // canRetry is false on success. Source goes into index 0 and target into index 1 of the
        // host array that the two getters read.
        return (SelectAndLockTransportersResponse) new SelectAndLockTransportersResponse()
                                                            .setCanRetry(false)
                                                            .setTransporterHosts(new TransporterHost[] {source, target})
                                                            .setAllocatedLoad(allocatedLoad)
                                                            .setLockContainers(lockContainers)
                                                            .setResult(RESULT.FINISHED);
    }

    public Map<Long, LoadDetailsHolder> getAllocatedLoad() {
        return allocatedLoad;
    }

    public SelectAndLockTransportersResponse setAllocatedLoad(Map<Long, LoadDetailsHolder> allocatedLoad) {
        this.allocatedLoad = allocatedLoad;
        return this;
    }

    /**
     * Protected, so canRetry and the hosts are set by the factories or by subclasses, while the
     * other setters stay public.
     */
    protected SelectAndLockTransportersResponse setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
        return this;
    }

    protected SelectAndLockTransportersResponse setTransporterHosts(TransporterHost[] transporterHosts) {
        this.transporterHosts = transporterHosts;
        return this;
    }

    public boolean isCanRetry() {
        return canRetry;
    }

    public TransporterHost getSourceTransporter() {
        // Reads index 0 of the array set by success. On a response built by a fail factory the
        // array is null, so call this only after a FINISHED result.
        return transporterHosts[0];
    }

    public TransporterHost getTargetTransporter() {
        // Same precondition as getSourceTransporter; this getter reads index 1.
        return transporterHosts[1];
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public SelectAndLockTransportersResponse setThrowable(Throwable throwable) {
        this.throwable = throwable;
        return this;
    }

    public List<LockContainer> getLockContainers() {
        return lockContainers;
    }

    public SelectAndLockTransportersResponse setLockContainers(List<LockContainer> lockContainers) {
        this.lockContainers = lockContainers;
        return this;
    }
}
