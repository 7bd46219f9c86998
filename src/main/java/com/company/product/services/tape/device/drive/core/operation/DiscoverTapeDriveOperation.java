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
import com.company.product.services.tape.device.drive.core.call.DiscoverTapeDriveRequest;

/**
 * Discovers the cartridge in a standalone tape drive. A detached drive is skipped unless the
 * request says otherwise.
 */
@Component
public class DiscoverTapeDriveOperation extends AbstractTapeDriveOperation {

    public void run(DiscoverTapeDriveRequest request) throws TapeDriveServiceException {
        TapeDrive drive = gr.reattach(request.getTapeDrive());
        if (!request.isIgnoreDetached() && Boolean.FALSE.equals(drive.getStateInfo().getAttached())) {
            alerter.l7info(prefixedBy(drive), "services.tape.drive.discover.skip.detached", drive.toShortString());
            return;
        }
        LockContainer locks = null;
        try {
            if (!request.isSkipLocking()) {
                locks = LockUtils.assertLocked(tapeDriveService.lockExclusive(drive,
                        tapeDriveService.toLockOwner("discover"), LockingConstants.LOCK_REASON.DISCOVER_TAPE_DEVICE));
            }
            tapeDriveService.setStatus(drive, StateInfo.STATUS.UPDATING);
            discoverCartridgeInDrive(tapeDrivePluginService.getPluginTapeDriveService(drive.getId()), drive);
            tapeDriveService.setState(drive, Stateful.STATE.OK);
        } catch (Throwable t) {
            ErrorInfoResponse errorInfo = getErrorInfo(t, request.getJob(), drive, null, ErrorInfoRequest.ACTION.REFRESH);
            tapeDriveService.setState(drive, Stateful.STATE.ERROR);
            throw new TapeDriveServiceException(errorInfo.getAlert(), t);
        } finally {
            tapeDriveService.setStatus(drive, StateInfo.STATUS.NONE);
            lockService.unlock(locks);
        }
    }
}
