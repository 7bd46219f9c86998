/*
 * Builds a warning-only job notification for error532 that names a VM and its IP addresses.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event for error 532
 */
@EventObject(uuid = "CE5603B31E79419793FBDE99836054B1",
	id = "error532", isTransient = false, supportedSeverities = PlatformEventConstants.SEVERITY.WARNING)
public class EventError532 extends AbstractJobEvent {

	public EventError532(Job job, Identifiable targetObject, String vmName, String ipAddresses) {
		// A null job leaves job info unset, and a null targetObject leaves related ids unset.
		// Neither case stops the text from being built.
		if (job != null) {
			setJobInfo(EventJobInfo.create(job.getId()));
		}
		if (targetObject != null) {
			setRelatedVids(InventoryTypeService.toVid(targetObject));
		}
		// vmName feeds both the title and the description, independently of targetObject.
		setL7Title("notification.error532.title", vmName);
		setL7Description("notification.error532.text", vmName, ipAddresses);
	}
}
