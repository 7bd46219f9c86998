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
 * Sent when the read of a cartridge in a tape library has failed.
 */
@EventObject(uuid = "D3C7B69EC14D6BA398C76E1CD91DCF31", id = "tape.library.cartridge.read.failed", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class TapeLibraryReadCartridgeFailedEvent extends AbstractTapeCartridgeActivityEvent {

	public TapeLibraryReadCartridgeFailedEvent(final TapeCartridge tapeCartridge, final String operationUuid, final String failedReason, final Event lastAlarm,
			final AbstractRequest.INITIATOR initiator, final AccountInfo initiatorUser) {
		super(tapeCartridge, operationUuid, initiator, initiatorUser);
		// The last alarm raised during the activity explains the failure best; the given reason
		// is used when there is none.
		final Object reason = lastAlarm != null && lastAlarm.getDescription() != null ? getReason(lastAlarm.getDescription())
				: getReason(failedReason);
		setL7Title("event.tape.library.cartridge.read.failed.title", CommonUtils.getNoneOnEmptyName(tapeCartridge));
		setL7Description("event.tape.library.cartridge.read.failed.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), deviceName, getStartedBy(), reason);
	}
}
