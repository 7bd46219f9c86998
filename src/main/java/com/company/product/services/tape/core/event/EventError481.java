package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;

/**
 * Warning that the identity of a cartridge in a tape device could not be read.
 */
@EventObject(uuid = "B72A810A8B7CB7BF923A6A2C9FE28FEF", id = "error481", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError481 extends AbstractTapeEvent {

	public EventError481(final TapeDevice tapeDevice, final TapeCartridge tapeCartridge) {
		super(tapeDevice, tapeCartridge);
		setL7Title("notification.error481.title", CommonUtils.getNoneOnEmptyName(tapeCartridge));
		setL7Description("notification.error481.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), deviceType, deviceName);
	}
}
