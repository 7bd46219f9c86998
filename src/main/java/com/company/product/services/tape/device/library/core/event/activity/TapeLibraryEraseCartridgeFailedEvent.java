package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.AbstractTapeCartridgeActivityEvent;
import com.company.product.utils.CommonUtils;

/**
 * Sent when the erase of a cartridge in a tape library has failed.
 */
@EventObject(uuid = "676BD74760553B72A82050E854E68AF4", id = "tape.library.cartridge.erase.failed", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryEraseCartridgeFailedEvent extends AbstractTapeCartridgeActivityEvent {

	public TapeLibraryEraseCartridgeFailedEvent(final TapeCartridge tapeCartridge, final String operationUuid, final String failedReason,
			final AbstractRequest.INITIATOR initiator, final AccountInfo initiatorUser) {
		super(tapeCartridge, operationUuid, initiator, initiatorUser);
		setL7Title("event.tape.library.cartridge.erase.failed.title", CommonUtils.getNoneOnEmptyName(tapeCartridge));
		setL7Description("event.tape.library.cartridge.erase.failed.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), deviceName, getStartedBy(),
				getReason(failedReason));
	}
}
