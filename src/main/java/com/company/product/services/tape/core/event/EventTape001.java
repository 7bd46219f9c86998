/*
 * Event reporting an action on a tape device; passing a null cartridge to the three-argument
 * constructor makes id, rParam and related vids describe the device, and the job may be null.
 * Title and text use the device name and its type key.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;

@EventObject(uuid = "8C2A1F7D4E5B4A6F9D3E2C1B0A9F8E7D", id = "tape001", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventTape001 extends AbstractTapeEvent {

	public EventTape001(final Job job, final TapeDevice tapeDevice, final I18nKey actionName) {
		super(job, tapeDevice, null);
		setL7Title("notification.tape001.title", actionName, deviceName, deviceType);
		setL7Description("notification.tape001.text", deviceName, deviceType);
	}
}
