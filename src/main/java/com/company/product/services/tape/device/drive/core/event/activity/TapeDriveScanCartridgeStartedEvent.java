package com.company.product.services.tape.device.drive.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.AbstractTapeCartridgeActivityEvent;
import com.company.product.utils.CommonUtils;

/**
 * Sent when the scan of a cartridge in a standalone tape drive has started.
 */
@EventObject(uuid = "A852DBBA4A79E69FE89872CBA6724102", id = "tape.drive.cartridge.scan.started", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeDriveScanCartridgeStartedEvent extends AbstractTapeCartridgeActivityEvent {

	public TapeDriveScanCartridgeStartedEvent(final TapeCartridge tapeCartridge, final String operationUuid,
			final AbstractRequest.INITIATOR initiator, final AccountInfo initiatorUser) {
		super(tapeCartridge, operationUuid, initiator, initiatorUser);
		setL7Title("event.tape.drive.cartridge.scan.started.title", CommonUtils.getNoneOnEmptyName(tapeCartridge));
		setL7Description("event.tape.drive.cartridge.scan.started.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), deviceName, getStartedBy());
	}
}
