/*
 * Creates an error or warning event about a source VM, with a reason in its description.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(
		uuid = "7ABC4D0AD81041768CCC4FAE8880PM002",
		id = "pm002",
		supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventPm002 extends AbstractJobEvent {
	public EventPm002(Job job, Identifiable sourceVm, @N String reason) {
		// Without a job, neither job info nor the related vid is set, yet sourceVm.getName() still
		// runs, so sourceVm must be non-null in every case.
		if (job != null) {
			this.setJobInfo(EventJobInfo.create(job.getId()));
			this.setRelatedVids(toVid(sourceVm));
		}
		this.setL7Title("notification.pm002.title", sourceVm.getName());
		// reason is marked @N and goes through the inherited getReason before use.
		this.setL7Description("notification.pm002.text", getReason(reason));
	}
}
