package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.AbstractTapeCartridgeActivityEvent;
import com.company.product.utils.CommonUtils;

/**
 * Sent when the erase of a cartridge in a tape library has started.
 */
@EventObject(uuid = "4ADB973E8E7B6E4612BCCB512F0BE2D1", id = "tape.library.cartridge.erase.started", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryEraseCartridgeStartedEvent extends AbstractTapeCartridgeActivityEvent {

	public TapeLibraryEraseCartridgeStartedEvent(final TapeCartridge tapeCartridge, final String operationUuid,
			final AbstractRequest.INITIATOR initiator, final AccountInfo initiatorUser) {
		super(tapeCartridge, operationUuid, initiator, initiatorUser);
		setL7Title("event.tape.library.cartridge.erase.started.title", CommonUtils.getNoneOnEmptyName(tapeCartridge));
		setL7Description("event.tape.library.cartridge.erase.started.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), deviceName, getStartedBy());
	}
}
