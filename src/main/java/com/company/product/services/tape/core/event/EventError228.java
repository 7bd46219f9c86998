/*
 * Error event for a failed action on a cartridge in a tape device; the related entity is the
 * cartridge when one is given, otherwise the device. The reason may be a plain string or an
 * I18nKey, and trailing dots are stripped from either before it follows the action name in the
 * description.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

@EventObject(uuid = "93BA262D75364E268AF710A7E3AC7228", id = "error228", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError228 extends AbstractTapeEvent {

	public EventError228(final Job job, final TapeDevice tapeDevice, final TapeCartridge tapeCartridge,
			final I18nKey actionName, final Object reason) {
		super(job, tapeDevice, tapeCartridge);
		// Any reason that is neither a String nor an I18nKey fails the cast here.
		final Object reasonText = reason instanceof String ? StringUtils.removeLastDots((String) reason)
				: I18nKeyUtils.removeLastDots((I18nKey) reason);
		setL7Title("notification.error228.title", actionName, CommonUtils.getNoneOnEmptyName(tapeCartridge));
		setL7Description("notification.error228.text", CommonUtils.getNoneOnEmptyName(tapeCartridge), actionName, reasonText);
	}
}
