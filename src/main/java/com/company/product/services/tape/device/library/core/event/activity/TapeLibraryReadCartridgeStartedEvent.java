package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.AbstractTapeCartridgeActivityEvent;
import com.company.product.utils.CommonUtils;

/**
 * Sent when the read of a cartridge in a tape library has started.
 */
@EventObject(uuid = "582845F0BE3FB8536D18A8E21BEB7B33", id = "tape.library.cartridge.read.started", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryReadCartridgeStartedEvent extends AbstractTapeCartridgeActivityEvent {

	public TapeLibraryReadCartridgeStartedEvent(final TapeCartridge tapeCartridge, final String operationUuid,
			final AbstractRequest.INITIATOR initiator, final AccountInfo initiatorUser) {
		super(tapeCartridge, operationUuid, initiator, initiatorUser);
		setL7Title("event.tape.library.cartridge.read.started.title", CommonUtils.getNoneOnEmptyName(tapeCartridge));
		setL7Description("event.tape.library.cartridge.read.started.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), deviceName, getStartedBy());
	}
}
