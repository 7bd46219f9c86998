package com.company.product.services.tape.device.drive.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.tape.device.TapeDeviceManagementException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.device.facade.integration.TapeDeviceFacadeIntegration;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.call.ScanTapeCartridgeRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Cartridge actions for cartridges in a standalone tape drive.
 */
@Component
public class TapeDriveFacadeIntegration implements TapeDeviceFacadeIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TapeDriveService tapeDriveService;

    @Override
    public void eraseCartridge(Long cartridgeId, ApiConstants.TAPE_ERASE_TYPE type) throws TapeDeviceManagementException {
        try {
            EraseTapeCartridgeRequest request = new EraseTapeCartridgeRequest()
                    .setTapeCartridge(gr.get(TapeCartridge.class, cartridgeId))
                    .setEraseType(DtoHelperService.convertTo(AbstractTapeDeviceRequest.ERASE_TYPE.class, type));
            request.setAsync(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            tapeDriveService.erase(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }

    @Override
    public void scanCartridge(Long cartridgeId) throws TapeDeviceManagementException {
        try {
            ScanTapeCartridgeRequest request = new ScanTapeCartridgeRequest()
                    .setTapeCartridge(gr.get(TapeCartridge.class, cartridgeId));
            request.setAsync(true);
            request.setInitiator(AbstractRequest.INITIATOR.USER);
            tapeDriveService.scan(request);
        } catch (Throwable t) {
            throw new TapeDeviceManagementException(t);
        }
    }
}
