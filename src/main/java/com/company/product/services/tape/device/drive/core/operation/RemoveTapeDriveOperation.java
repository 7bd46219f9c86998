package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.services.core.state.Stateful;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;

import static com.company.product.services.util.logging.Options.prefixedBy;

import org.springframework.stereotype.Component;
import com.company.product.services.tape.device.drive.core.call.RemoveTapeDriveRequest;

/**
 * Removes a standalone tape drive from the product; its cartridges stay known, offline.
 */
@Component
public class RemoveTapeDriveOperation extends AbstractTapeDriveOperation {

    public void run(RemoveTapeDriveRequest request) throws TapeDriveServiceException {
        TapeDrive drive = gr.reattach(request.getTapeDrive());
        LockContainer locks = null;
        try {
            if (!request.isSkipLocking()) {
                locks = LockUtils.assertLocked(tapeDriveService.lockExclusive(drive,
                        tapeDriveService.toLockOwner("remove"), LockingConstants.LOCK_REASON.DELETE_TAPE_DEVICE));
            }
            alerter.l7info(prefixedBy(drive), "services.tape.drive.remove.starts", drive.toShortString());
            tapeDrivePluginService.removeService(drive.getId());
            tapeDriveService.remove(drive);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        } finally {
            lockService.unlock(locks);
        }
    }
}
