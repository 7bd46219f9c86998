package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.AbstractTapeCartridgeActivityEvent;
import com.company.product.utils.CommonUtils;

/**
 * Sent when the read of a cartridge in a tape library was stopped.
 */
@EventObject(uuid = "CD37B8F16CD47F519AB6DF2713327DB1", id = "tape.library.cartridge.read.stopped", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryReadCartridgeStoppedEvent extends AbstractTapeCartridgeActivityEvent {

	public TapeLibraryReadCartridgeStoppedEvent(final TapeCartridge tapeCartridge, final String operationUuid,
			final AbstractRequest.INITIATOR initiator, final AccountInfo initiatorUser) {
		super(tapeCartridge, operationUuid, initiator, initiatorUser);
		setL7Title("event.tape.library.cartridge.read.stopped.title", CommonUtils.getNoneOnEmptyName(tapeCartridge));
		setL7Description("event.tape.library.cartridge.read.stopped.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), deviceName, getStartedBy());
	}
}
