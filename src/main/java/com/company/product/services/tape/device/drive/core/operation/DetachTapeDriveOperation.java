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
import com.company.product.services.tape.device.drive.core.call.DetachTapeDriveRequest;

/**
 * Detaches a standalone tape drive: its cartridge is recorded as out of the product's reach and
 * the drive is marked detached with the request's reason.
 */
@Component
public class DetachTapeDriveOperation extends AbstractTapeDriveOperation {

    public void run(DetachTapeDriveRequest request) throws TapeDriveServiceException {
        TapeDrive drive = gr.reattach(request.getTapeDrive());
        LockContainer locks = null;
        try {
            if (!request.isSkipLocking()) {
                locks = LockUtils.assertLocked(tapeDriveService.lockExclusive(drive,
                        tapeDriveService.toLockOwner("detach"), LockingConstants.LOCK_REASON.DETACH_TAPE_DEVICE));
            }
            alerter.l7info(prefixedBy(drive), "services.tape.drive.detach.starts", drive.toShortString());
            tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(drive);
            tapeDrivePluginService.removeService(drive.getId());
            tapeDriveService.setAttached(drive, false, request.getDetachReason());
            alerter.l7info(prefixedBy(drive), "services.tape.drive.detach.finished", drive.toShortString());
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        } finally {
            lockService.unlock(locks);
        }
    }
}
