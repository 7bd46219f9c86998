package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeRequest;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.InitTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.UUID;

import static com.company.product.services.util.logging.Options.prefixedBy;

import org.springframework.stereotype.Component;

/**
 * Writes a new identity to the cartridge in a standalone tape drive, linked to the previous
 * cartridge of a backup that continues on it.
 */
@Component("DriveInitTapeCartridgeOperation")
public class InitTapeCartridgeOperation extends AbstractTapeDriveOperation {

    public void run(InitTapeCartridgeRequest request) throws TapeDriveServiceException, TapeCartridgeServiceException {
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        TapeDrive drive = tapeDriveService.getByAssignedCartridge(cartridge);
        try {
            alerter.l7info(prefixedBy(drive, cartridge), "services.tape.cartridge.init.starts", request.getInitiator(), StringUtils.toString(cartridge));
            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.WRITING);
            String cartridgeUuid = UUID.randomUUID().toString();
            String previousUuid = request.getPreviousCartridgeUuid() == null ? "" : request.getPreviousCartridgeUuid();
            InitializeCartridgeRequest initRequest = new InitializeCartridgeRequest(cartridgeUuid, previousUuid,
                    DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.class, request.getEraseType()),
                    DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, drive.getTapeCompression()),
                    drive.getBlockSize());
            TapeDriveService pluginService = tapeDrivePluginService.getPluginTapeDriveService(drive.getId());
            pluginService.initializeCartridge(initRequest);
            cartridge = tapeCartridgeService.updateOnSucceededInitialize(cartridge, cartridgeUuid, previousUuid, drive.getBlockSize());
            alerter.l7info(prefixedBy(drive, cartridge), "services.tape.cartridge.init.finished.drive", StringUtils.toString(cartridge));
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(drive, cartridge), "services.tape.cartridge.init.failed", Utils.getDescription(t));
            ErrorInfoResponse response = getErrorInfo(t, request.getJob(), drive, cartridge, ErrorInfoRequest.ACTION.INITIALIZE);
            TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
            tapeCartridgeService.updateOnFailedInitialize(cartridge, stateInfo, isFailedByWriteProtected(t));
            createCartridgeAlarm(stateInfo, response.getAlarm(), getAlarmSource(request.getJob()));
            throw new TapeDriveServiceException(response.getAlert(), t);
        }
    }
}
