package com.company.product.services.tape.device.drive.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.AbstractTapeCartridgeActivityEvent;
import com.company.product.utils.CommonUtils;

/**
 * Sent when the scan of a cartridge in a standalone tape drive was stopped.
 */
@EventObject(uuid = "C1258B19DF58D1AB9870E1DE4A781EAE", id = "tape.drive.cartridge.scan.stopped", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveScanCartridgeStoppedEvent extends AbstractTapeCartridgeActivityEvent {

	public TapeDriveScanCartridgeStoppedEvent(final TapeCartridge tapeCartridge, final String operationUuid,
			final AbstractRequest.INITIATOR initiator, final AccountInfo initiatorUser) {
		super(tapeCartridge, operationUuid, initiator, initiatorUser);
		setL7Title("event.tape.drive.cartridge.scan.stopped.title", CommonUtils.getNoneOnEmptyName(tapeCartridge));
		setL7Description("event.tape.drive.cartridge.scan.stopped.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), deviceName, getStartedBy());
	}
}
