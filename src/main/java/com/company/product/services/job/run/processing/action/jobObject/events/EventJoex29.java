/*
 * Creates a persistent warning or error job event that ties a job's source VM to a transporter
 * host. Its description names the host and a source parent text derived from the job and from a
 * site recovery action marked @N.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(
		uuid = "E8F782E9B04F446CB5C1039FF4A93F46",
		id = "joex29",
		isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class EventJoex29 extends AbstractJobEvent {

	public EventJoex29(Job job, @N SiteRecoveryAction siteRecoveryAction, TransporterHost transporterHost,
	                   Identifiable sourceVm, JobTypeDescriptor descriptor) {
		// The source parent text comes from the inherited getSourceParentDescription, which is the
		// only consumer of siteRecoveryAction here; it is computed before any event state is set.
		Object sourceParent = getSourceParentDescription(job, siteRecoveryAction);
		this.setJobInfo(EventJobInfo.create(job.getId()));
		// Both the VM and the transporter host are linked, and the host is also named by vid and
		// name in the description.
		this.setRelatedVids(toVid(sourceVm), toVid(transporterHost));
		this.setL7Title("notification.joex29.title",
				descriptor.getName(true),
				sourceVm.getName(),
				descriptor.getSourceObject(false)
		);
		this.setL7Description("notification.joex29.text",
				toVid(transporterHost),
				transporterHost.getName(),
				sourceParent
		);
	}

}
