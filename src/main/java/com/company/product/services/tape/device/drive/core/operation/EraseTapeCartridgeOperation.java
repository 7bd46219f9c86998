package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.drive.call.EraseCartridgeRequest;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import static com.company.product.services.util.logging.Options.prefixedBy;

import org.springframework.stereotype.Component;

/**
 * Erases the cartridge in a standalone tape drive, quickly or fully, then reads back its new
 * header.
 */
@Component("DriveEraseTapeCartridgeOperation")
public class EraseTapeCartridgeOperation extends AbstractTapeDriveOperation {

    public void run(EraseTapeCartridgeRequest request) throws TapeDriveServiceException, TapeCartridgeServiceException {
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        TapeDrive drive = tapeDriveService.getByAssignedCartridge(cartridge);
        try {
            alerter.l7info(prefixedBy(drive, cartridge), "services.tape.cartridge.erase.starts", request.getEraseType(), request.getInitiator(), StringUtils.toString(cartridge));
            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ERASING);
            EraseCartridgeRequest eraseRequest = new EraseCartridgeRequest(
                    tapeCartridgeService.getPluginTapeCartridgeIdentifier(cartridge),
                    DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.class, request.getEraseType()));
            TapeDriveService pluginService = tapeDrivePluginService.getPluginTapeDriveService(drive.getId());
            pluginService.eraseCartridge(eraseRequest);
            cartridge = tapeCartridgeService.eraseCartridge(cartridge);
            try {
                discoverCartridgeInDrive(pluginService, drive);
            } catch (Throwable t) {
                // Reading back the header does not fail the erase.
                alerter.error(t);
            }
            alerter.l7info(prefixedBy(drive, cartridge), "services.tape.cartridge.erase.finished.drive", StringUtils.toString(cartridge));
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(drive, cartridge), "services.tape.cartridge.erase.failed", Utils.getDescription(t));
            ErrorInfoResponse response = getErrorInfo(t, request.getJob(), drive, cartridge, ErrorInfoRequest.ACTION.ERASE);
            TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
            tapeCartridgeService.updateOnFailedAction(cartridge, stateInfo);
            if (isFailedByWriteProtected(t)) {
                tapeCartridgeService.updateProtect(cartridge.getId(), true);
            }
            createCartridgeAlarm(stateInfo, response.getAlarm(), getAlarmSource(request.getJob()));
            throw new TapeDriveServiceException(response.getAlert(), t);
        }
    }
}
