package com.company.product.services.tape.device.drive.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.device.core.TapeDevicePluginServiceCacheable;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds plugin-side drive services for a stored standalone TapeDrive, from either its current or
 * its desired settings.
 */
@Service
public class TapeDrivePluginService extends TapeDevicePluginServiceCacheable {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TapeService tapeService;

    @Override
    protected TapeDriveService getSpecificService(Long deviceId) throws TapeServiceException {
        try {
            TapeDrive drive = gr.get(TapeDrive.class, deviceId);
            GetTapeDriveServiceRequest serviceRequest = new GetTapeDriveServiceRequest();
            serviceRequest.setDrive(new PluginTapeDriveIdentifier(drive.getUuid(), drive.getPath()));
            serviceRequest.setHostInfo(PluginDtoHelperService.toPluginType(gr, drive.getAssignedTransporter()));
            serviceRequest.setBlockSize(drive.getBlockSize());
            serviceRequest.setCartridgeCompression(DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, drive.getTapeCompression()));
            return tapeService.getPluginTapeService().getTapeDriveService(serviceRequest);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * Same as getSpecificService, with the desired uuid, path, transporter and compression.
     */
    @Override
    protected TapeDriveService getDesiredValueSpecificService(Long deviceId) throws TapeServiceException {
        try {
            TapeDrive drive = gr.get(TapeDrive.class, deviceId);
            GetTapeDriveServiceRequest serviceRequest = new GetTapeDriveServiceRequest();
            serviceRequest.setDrive(new PluginTapeDriveIdentifier(drive.getUuidDesired(), drive.getPathDesired()));
            serviceRequest.setHostInfo(PluginDtoHelperService.toPluginType(gr, drive.getAssignedTransporterDesired()));
            serviceRequest.setBlockSize(drive.getBlockSize());
            serviceRequest.setCartridgeCompression(DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, drive.getCompressionDesired()));
            return tapeService.getPluginTapeService().getTapeDriveService(serviceRequest);
        } catch (Throwable t) {
            throw new TapeServiceException(t);
        }
    }

    /**
     * The plugin service built from the drive's current settings; every failure comes back as
     * TapeDriveServiceException.
     */
    public TapeDriveService getPluginTapeDriveService(Long deviceId) throws TapeDriveServiceException {
        try {
            return (TapeDriveService) getService(deviceId, false, false);
        } catch (Throwable t) {
            throw new TapeDriveServiceException(t);
        }
    }
}
