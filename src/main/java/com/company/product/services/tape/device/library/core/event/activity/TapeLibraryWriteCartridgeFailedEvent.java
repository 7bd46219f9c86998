package com.company.product.services.tape.device.library.core.event.activity;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.AbstractTapeCartridgeActivityEvent;
import com.company.product.utils.CommonUtils;

/**
 * Sent when the write of a cartridge in a tape library has failed.
 */
@EventObject(uuid = "EE71CA88A3A36841B1ABDDE5BB92BB9B", id = "tape.library.cartridge.write.failed", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryWriteCartridgeFailedEvent extends AbstractTapeCartridgeActivityEvent {

	public TapeLibraryWriteCartridgeFailedEvent(final TapeCartridge tapeCartridge, final String operationUuid, final String failedReason, final Event lastAlarm,
			final AbstractRequest.INITIATOR initiator, final AccountInfo initiatorUser) {
		super(tapeCartridge, operationUuid, initiator, initiatorUser);
		// The last alarm raised during the activity explains the failure best; the given reason
		// is used when there is none.
		final Object reason = lastAlarm != null && lastAlarm.getDescription() != null ? getReason(lastAlarm.getDescription())
				: getReason(failedReason);
		setL7Title("event.tape.library.cartridge.write.failed.title", CommonUtils.getNoneOnEmptyName(tapeCartridge));
		setL7Description("event.tape.library.cartridge.write.failed.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), deviceName, getStartedBy(), reason);
	}
}
