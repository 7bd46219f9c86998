/*
 * Builds a persisted job event about a target VM and a host. The constructor links it to the job,
 * records both objects as related, and fills localized title and description text from the VM
 * name, host name, descriptor host text and reason; the description key depends on two assignment
 * checks made first.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

/**
 * Only warning and error severities are declared, and isTransient is false.
 */
@EventObject(
		uuid = "8A838081640385C001640385C0980000",
		id = "error93",
		isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class EventError93 extends AbstractJobEvent {

	// job, targetVm, host and descriptor are all dereferenced below, so none may be null.
	public EventError93(Job job, Identifiable targetVm, Identifiable host, String reason, JobTypeDescriptor descriptor) {
		// The cast runs only after the instanceof check passes, so a host of any other type yields
		// false here.
		boolean isAssignHost = host instanceof VirtualHost && MultiTenantUtils.isAssignedHost((VirtualHost) host);
		boolean isAssignItem = MultiTenantUtils.isAssignedItem(host);

		this.setJobInfo(EventJobInfo.create(job.getId()));
		// Related ids are passed in the order VM, then host.
		this.setRelatedVids(toVid(targetVm), toVid(host));
		// The title takes the same first three arguments as the description; only the description
		// carries the reason.
		this.setL7Title("notification.error93.title",
				targetVm.getName(),
				host.getName(),
				descriptor.getHost(false)
		);
		// The key follows isAssignHost and isAssignItem; each one
		// switches to the mt912 text on its own.
		this.setL7Description(isAssignHost || isAssignItem ?
						"notification.mt912.text" :
						"notification.error93.text",
				targetVm.getName(),
				host.getName(),
				descriptor.getHost(false),
				getReason(reason)
		);
	}

}
