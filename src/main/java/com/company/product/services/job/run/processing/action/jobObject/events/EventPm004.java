/*
 * Creates a persistent, warning-only event about a source object, with the volume groups string
 * given to it in the description.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(
		uuid = "C031C6702C3F4CDEB30FB12D9766E514",
		id = "pm004",
		isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING}
)
public class EventPm004 extends AbstractJobEvent {

	public EventPm004(Job job, Identifiable sourcePm, String volumeGroups) {
		// A null job skips the job info and the related vid, but sourcePm.getName() still runs, so
		// sourcePm must be non-null.
		if (job != null) {
			this.setJobInfo(EventJobInfo.create(job.getId()));
			this.setRelatedVids(toVid(sourcePm));
		}

		this.setL7Title("notification.pm004.title", sourcePm.getName());
		// volumeGroups goes into the description unchanged, as a single string argument.
		this.setL7Description("notification.pm004.text", volumeGroups);
	}
}
