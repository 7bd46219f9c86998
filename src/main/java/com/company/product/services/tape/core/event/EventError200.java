package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;

/**
 * Warning that the contents of a cartridge in a tape device could not be recognized.
 */
@EventObject(uuid = "84016CC6C1842DBAC53D7B10F032A775", id = "error200", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError200 extends AbstractTapeEvent {

	public EventError200(final TapeDevice tapeDevice, final TapeCartridge tapeCartridge) {
		super(tapeDevice, tapeCartridge);
		setL7Title("notification.error200.title", CommonUtils.getNoneOnEmptyName(tapeCartridge));
		setL7Description("notification.error200.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), deviceType, deviceName);
	}
}
