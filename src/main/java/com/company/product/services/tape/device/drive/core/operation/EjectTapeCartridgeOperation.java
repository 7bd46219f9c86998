package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.EjectTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;

import static com.company.product.services.util.logging.Options.prefixedBy;

import org.springframework.stereotype.Component;

/**
 * Takes the cartridge out of a standalone tape drive: it is recorded offline, at the drive's
 * default offline location.
 */
@Component
public class EjectTapeCartridgeOperation extends AbstractTapeDriveOperation {

    public void run(EjectTapeCartridgeRequest request) throws TapeDriveServiceException {
        LockContainer locks = null;
        try {
            TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
            TapeDrive drive = tapeDriveService.getByAssignedCartridge(cartridge);
            if (!request.isSkipLocking()) {
                locks = LockUtils.assertLocked(tapeDriveService.lockExclusive(drive,
                        tapeDriveService.toLockOwner("eject"), LockingConstants.LOCK_REASON.UNLOAD_TAPE_CARTRIDGE));
            }
            alerter.l7info(prefixedBy(drive, cartridge), "services.tape.drive.eject.starts", request.getInitiator());
            tapeCartridgeService.ejectCartridge(cartridge);
            alerter.l7info(prefixedBy(drive, cartridge), "services.tape.drive.eject.finished");
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        } finally {
            lockService.unlock(locks);
        }
    }
}
