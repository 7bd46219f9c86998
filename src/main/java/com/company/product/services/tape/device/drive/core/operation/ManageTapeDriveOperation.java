package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.CreateTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.UpdateTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.utils.DatetimeUtils;

import static com.company.product.services.util.logging.Options.prefixedBy;

import org.springframework.stereotype.Component;

/**
 * Adds a standalone tape drive, applies the edits made to one, and undoes an add that failed.
 */
@Component
public class ManageTapeDriveOperation extends AbstractTapeDriveOperation {

    /**
     * Saves the new drive with its creation pending, reaches it and discovers its cartridge.
     */
    public TapeDrive create(CreateTapeDriveRequest request) throws TapeDriveServiceException {
        TapeDrive drive = request.getTapeDrive();
        drive.setStateInfo(StateInfo.createAfterInitialCreationState());
        drive.setAdded(DatetimeUtils.getCurrentDatetime()).setUpdated(DatetimeUtils.getCurrentDatetime());
        drive.applyEditChanges();
        drive = gr.save(drive);
        alerter.l7info(prefixedBy(drive), "services.tape.drive.create.starts", drive.toShortString());
        try {
            attachTapeDrive(drive, false);
            return tapeDriveService.updateAfterAttachSuccessfully(drive);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Applies the edited settings. Changes of device, path or transporter reach the drive again
     * with the new settings; other changes are only stored.
     */
    public TapeDrive update(UpdateTapeDriveRequest request) throws TapeDriveServiceException {
        TapeDrive drive = gr.reattach(request.getTapeDrive());
        drive.setUpdated(DatetimeUtils.getCurrentDatetime());
        if (!drive.areCriticalChanges()) {
            drive.applyEditChanges();
            return gr.save(drive);
        }
        drive.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
        drive = gr.save(drive);
        try {
            attachTapeDrive(drive, true);
            tapeDrivePluginService.removeService(drive.getId());
            return tapeDriveService.updateAfterAttachSuccessfully(drive);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }

    /**
     * Removes a drive whose adding failed, with the cartridges found in it.
     */
    public void rollback(TapeDrive drive) throws TapeDriveServiceException {
        alerter.l7info(prefixedBy(drive), "services.tape.drive.create.rollback", drive.toShortString());
        tapeDriveService.removeCartridgesOnAddingFailed(drive);
        tapeDrivePluginService.removeService(drive.getId());
        gr.remove(gr.reattach(drive));
    }
}
