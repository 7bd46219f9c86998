/*
 * Creates a persistent warning or error job event about a source VM. The title names the job type,
 * the VM and the descriptor's source object, and the description names the descriptor's snapshot
 * wording and the job by vid and name.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(
		uuid = "9766A90BCD054DC7879F99336227A705",
		id = "joex15",
		isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class EventJoex15 extends AbstractJobEvent {

	public EventJoex15(Job job, Identifiable sourceVm, JobTypeDescriptor descriptor) {
		this.setJobInfo(EventJobInfo.create(job.getId()));
		// The VM is the only related vid; the job is referenced in the description through its vid
		// but is not linked.
		this.setRelatedVids(toVid(sourceVm));
		this.setL7Title("notification.joex15.title",
				descriptor.getName(true),
				sourceVm.getName(),
				descriptor.getSourceObject(false)
		);
		this.setL7Description("notification.joex15.text",
				descriptor.getSnapshot(false),
				toVid(job),
				job.getName()
		);
	}

}
