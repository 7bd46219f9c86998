/*
 * Takes a shared or exclusive lock on a source item for a given owner and returns it wrapped in a
 * LockContainer. The item is reattached, and its name and LockRequest are built, inside gr.read;
 * the lock is then requested outside that callback. An info line is logged before and after, or a
 * warning naming the blocking activity when the lock is not granted.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.CollectionUtils;

import org.springframework.stereotype.Component;

@Component
public class LockSourceItemForProcessingOperation extends AbstractDiscoveryOperation {

    /**
     * Any Throwable from locking is wrapped in HypervisorDiscoveryServiceException.
     */
    public LockContainer run(LockSourceItemForProcessingRequest request) throws HypervisorDiscoveryServiceException {
        try {
            return lockSourceItemForProcessing(request.getLockOwner(), request.getSourceObject(),
                    request.isExclusive(), request.isBindToThread(), request.getLockReason());
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * VirtualMachine overload that passes no lock reason.
     */
    public LockContainer lockSourceItemForProcessing(LockOwner owner, VirtualMachine vm, boolean exclusive, boolean bindToThread) throws Exception {
        return lockSourceItemForProcessing(owner, vm, exclusive, bindToThread, null);
    }

    public LockContainer lockSourceItemForProcessing(LockOwner owner, Identifiable sourceItem, boolean exclusive,
            boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws Exception {

        // One-element arrays carry values out of the lambda, since captured locals must be
        // effectively final.
        final LockRequest request[] = new LockRequest[1];
        final String itemName[] = new String[1];
        final Identifiable item = sourceItem;

        gr.read(() -> {
            final Identifiable attached = gr.reattach(item);
            itemName[0] = attached.getName();
            request[0] = exclusive ? LockRequest.exclusive(attached, owner, bindToThread, lockReason)
                    : LockRequest.shared(attached, owner, bindToThread, lockReason);
        });

        alerter.l7info("services.discovery.locking.source.item", itemName[0], owner.getName());
        LockResult lock = lockService.lock(request[0]);

        // A lock that is not granted is logged but not thrown; the container still returns it
        // together with its first blocking lock info.
        if (lock.granted()) {
            alerter.l7info("services.discovery.locking.source.item.result.ok", itemName[0], owner.getName());
        } else {
            alerter.l7warn("services.discovery.locking.source.item.result.fail", itemName[0],
                    owner.getName(), LockUtils.getBlockingActivity(lock, gr));
        }

        return new LockContainer(CollectionUtils.arl(lock), lock.getFirstBlockingLockInfo());
    }

}
