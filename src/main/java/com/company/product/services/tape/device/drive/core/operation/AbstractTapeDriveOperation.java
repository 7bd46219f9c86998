package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.core.operation.AbstractTapeDeviceOperation;
import com.company.product.services.tape.device.drive.core.TapeDrivePluginService;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryExceptionProcessingService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the operations on a standalone tape drive.
 */
public abstract class AbstractTapeDriveOperation extends AbstractTapeDeviceOperation {

    @Autowired
    protected TapeDriveService tapeDriveService;

    @Autowired
    protected TapeDrivePluginService tapeDrivePluginService;

    @Autowired
    protected TapeLibraryExceptionProcessingService tapeLibraryExceptionProcessingService;

    /**
     * Reads what the drive holds and records it: a new cartridge is created, a known one updated,
     * and a cartridge no longer in the drive is taken out of it.
     *
     * @param pluginService the plugin service of the drive, built from the settings to use
     */
    protected void discoverCartridgeInDrive(com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService,
            TapeDrive drive) throws Throwable {
        drive = gr.reattach(drive);
        GetDriveInfoResponse response = tapeDriveService.getDriveInfo(pluginService, drive);
        PluginTapeCartridge pluginCartridge = response.getCartridge();
        TapeCartridge inserted = tapeCartridgeService.getInsertedCartridgeInDrive(drive);
        if (tapeCartridgeDiscoverService.isEmptyDrive(pluginCartridge)) {
            if (inserted != null) {
                tapeCartridgeService.ejectCartridge(inserted);
            }
        } else if (inserted == null) {
            tapeCartridgeDiscoverService.createNewInTapeDrive(drive, pluginCartridge);
        } else {
            tapeCartridgeDiscoverService.updateCartridgeByStayInTapeDrive(inserted, drive, pluginCartridge);
        }
    }

    /**
     * Attaches the drive with its current or desired settings: the transporter must reach it,
     * then its cartridge is discovered.
     */
    protected void attachTapeDrive(TapeDrive drive, boolean useDesiredValues) throws Throwable {
        com.company.product.api.plugin.features.tape.drive.TapeDriveService pluginService =
                (com.company.product.api.plugin.features.tape.drive.TapeDriveService) tapeDrivePluginService.getService(drive.getId(), useDesiredValues, true);
        discoverCartridgeInDrive(pluginService, drive);
    }

    /**
     * The drive is both the device and the container of the cartridge; job and cartridge may be
     * null.
     */
    protected ErrorInfoResponse getErrorInfo(Throwable t, Job job, TapeDrive drive, TapeCartridge cartridge,
            ErrorInfoRequest.ACTION action) {
        ErrorInfoRequest request = new ErrorInfoRequest(t, job, drive, drive.getAssignedTransporter(), drive, null, cartridge, action);
        return tapeLibraryExceptionProcessingService.getErrorInfo(request);
    }
}
