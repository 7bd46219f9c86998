/*
 * Acquires a lock on a transporter host through the inherited lock service, exclusive or shared as
 * the request asks, and optionally runs post-lock handling once it is granted. Callers release the
 * returned container through unlock, which reports failures instead of throwing.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.CollectionUtils;

import org.springframework.stereotype.Component;

@Component
public class ManageTransporterLockingOperation extends AbstractTransporterOperation{

    /**
     * Both modes get the same retry settings: 20 attempts with a delay of 15000 between them, in
     * the lock service's own unit.
     */
    private static final int RETRY_COUNT = 20;
    private static final int RETRY_DELAY = 15000;

    public LockContainer lockTransporterForProcessing(LockTransporterForProcessingRequest manageTransporterLockRequest) throws TransporterServiceException {
        LockContainer lockContainer = null;
        try {
            TransporterHost transporterHost = manageTransporterLockRequest.getTransporterHost();

            LockResult lockResult = lockService.lock(manageTransporterLockRequest.isExclusive() ?
                    LockRequest.exclusive(transporterHost,
                            manageTransporterLockRequest.getOwner(),
                            manageTransporterLockRequest.isBindToThread(),
                            RETRY_COUNT, RETRY_DELAY,
                            manageTransporterLockRequest.getLockReason())
                    :
                    LockRequest.shared(transporterHost,
                            manageTransporterLockRequest.getOwner(),
                            manageTransporterLockRequest.isBindToThread(),
                            RETRY_COUNT, RETRY_DELAY,
                            manageTransporterLockRequest.getLockReason()));

            // Wraps the single result in a one-element list along with that result's first
            // blocking lock info.
            lockContainer = new LockContainer(CollectionUtils.arl(lockResult), lockResult.getFirstBlockingLockInfo());

            // A denied lock is returned, not thrown, so callers must check areAllGranted
            // themselves; wakeup handling runs only on a granted lock.
            if (lockContainer.areAllGranted() && manageTransporterLockRequest.isWakeupTransporter()) {
                handleAfterLock(transporterHost);
            }

            return lockContainer;

        } catch (Throwable t) {
            lockService.unlock(lockContainer);
            throw new TransporterServiceException(t);
        }
    }

    public void unlock(LockContainer lockContainer){
        try {
            lockService.unlock(lockContainer);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
