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
import com.company.product.services.tape.device.drive.core.call.AttachTapeDriveRequest;

/**
 * Attaches a standalone tape drive again and discovers its cartridge. A failure leaves the
 * drive in ERROR.
 */
@Component
public class AttachTapeDriveOperation extends AbstractTapeDriveOperation {

    public void run(AttachTapeDriveRequest request) throws TapeDriveServiceException {
        TapeDrive drive = gr.reattach(request.getTapeDrive());
        LockContainer locks = null;
        try {
            if (!request.isSkipLocking()) {
                locks = LockUtils.assertLocked(tapeDriveService.lockExclusive(drive,
                        tapeDriveService.toLockOwner("attach"), LockingConstants.LOCK_REASON.ATTACH_TAPE_DEVICE));
            }
            alerter.l7info(prefixedBy(drive), "services.tape.drive.attach.starts", drive.toShortString());
            tapeDriveService.setStatus(drive, StateInfo.STATUS.UPDATING);
            attachTapeDrive(drive, false);
            tapeDriveService.updateAfterAttachSuccessfully(drive);
            alerter.l7info(prefixedBy(drive), "services.tape.drive.attach.finished", drive.toShortString());
        } catch (Throwable t) {
            ErrorInfoResponse errorInfo = getErrorInfo(t, request.getJob(), drive, null, ErrorInfoRequest.ACTION.ATTACH);
            tapeDriveService.setState(drive, Stateful.STATE.ERROR);
            throw new TapeDriveServiceException(errorInfo.getAlert(), t);
        } finally {
            tapeDriveService.setStatus(drive, StateInfo.STATUS.NONE);
            lockService.unlock(locks);
        }
    }
}
