/*
 * Error event for a failed action on a whole tape device, with or without an owning job. Both
 * constructors fill the entity fields through the superclass first, then share createText, which
 * strips trailing dots from a string or I18nKey reason and puts the device name and type key into
 * title and description.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.StringUtils;

@EventObject(uuid = "1E3DE3E82BB14D1C95EB781A6DA68E30", id = "error257", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError257 extends AbstractTapeEvent {

	public EventError257(final Job job, final TapeDevice tapeDevice, final I18nKey actionName, final Object reasonText) {
		super(job, tapeDevice);
		createText(actionName, reasonText);
	}

	public EventError257(final TapeDevice tapeDevice, final I18nKey actionName, final Object reasonText) {
		super(tapeDevice);
		createText(actionName, reasonText);
	}

	// Reads deviceName and deviceType, so it can only give correct text after the superclass
	// constructor has set them, as both constructors ensure.
	private void createText(final I18nKey actionName, final Object reasonText) {
		final Object reason = reasonText instanceof String ? StringUtils.removeLastDots((String) reasonText)
				: I18nKeyUtils.removeLastDots((I18nKey) reasonText);
		setL7Title("notification.error257.title", actionName, deviceName, deviceType);
		setL7Description("notification.error257.text", deviceName, deviceType, actionName, reason);
	}
}
