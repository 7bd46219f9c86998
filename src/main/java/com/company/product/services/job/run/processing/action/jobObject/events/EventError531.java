/*
 * Builds a warning-only job notification for error531 that names a VM and its IP addresses.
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
 * Event for error 531
 */
@EventObject(uuid = "6C1CF8F2B4DF4CA1B549616F10A29128",
	id = "error531", isTransient = false, supportedSeverities = PlatformEventConstants.SEVERITY.WARNING)
public class EventError531 extends AbstractJobEvent {

	public EventError531(Job job, Identifiable targetObject, String vmName, String ipAddresses) {
		// Both job and targetObject may be null. Each guard only skips the matching job info or
		// related id, and the title and description are still set from vmName and ipAddresses.
		if (job != null) {
			setJobInfo(EventJobInfo.create(job.getId()));
		}
		if (targetObject != null) {
			setRelatedVids(InventoryTypeService.toVid(targetObject));
		}
		// The text uses the vmName string, not targetObject's name, so it is filled even when
		// targetObject is null.
		setL7Title("notification.error531.title", vmName);
		setL7Description("notification.error531.text", vmName, ipAddresses);
	}
}
