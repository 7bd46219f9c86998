package com.company.product.services.tape.device.drive.core.operation;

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
     * The drive is both the device and the container of the cartridge; job and cartridge may be
     * null.
     */
    protected ErrorInfoResponse getErrorInfo(Throwable t, Job job, TapeDrive drive, TapeCartridge cartridge,
            ErrorInfoRequest.ACTION action) {
        ErrorInfoRequest request = new ErrorInfoRequest(t, job, drive, drive.getAssignedTransporter(), drive, null, cartridge, action);
        return tapeLibraryExceptionProcessingService.getErrorInfo(request);
    }
}
