/*
 * Builds the job notification for error384 about a single source VM. It ties the event to the job
 * and to that VM's inventory id. The title names the source job and the VM. The description names
 * the VM and the descriptor's snapshot wording.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event for error 384
 */
@EventObject(uuid = "8130D28E72664C33868B2DDBFB998D43",
	id = "error384", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError384 extends AbstractJobEvent {

	// job, sourceVm and sourceJobDescriptor are all dereferenced without checks, so each must be
	// non-null.
	public EventError384(Job job, Identifiable sourceVm, JobTypeDescriptor sourceJobDescriptor) {
		setJobInfo(EventJobInfo.create(job.getId()));
		// Only the VM is recorded as related; no repository or target is linked.
		setRelatedVids(InventoryTypeService.toVid(sourceVm));
		setL7Title("notification.error384.title", sourceJobDescriptor.getName(true), sourceVm.getName());
		setL7Description("notification.error384.text", sourceVm.getName(), sourceJobDescriptor.getSnapshot(false));
	}
}
