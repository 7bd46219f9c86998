/*
 * Error event for a tape device in connection with a transporter host: the title takes the
 * capitalised transporter type key, and the description names the host and the device by inventory
 * id and name. Entity and job fields come from the job-aware device constructor, which accepts a
 * null job.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "D656F64CCE2D4BC58958007FC3239CCA", id = "error184", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError184 extends AbstractTapeEvent {

	// The host is dereferenced for its name, so it must not be null.
	public EventError184(final Job job, final TapeDevice tapeDevice, final TransporterHost th) {
		super(job, tapeDevice);
		setL7Title("notification.error184.title", I18nKeyUtils.capitalize("common.type.transporter"));
		setL7Description("notification.error184.text", InventoryTypeService.toVid(th), th.getName(),
				InventoryTypeService.toVid(tapeDevice), tapeDevice.getName());
	}
}
