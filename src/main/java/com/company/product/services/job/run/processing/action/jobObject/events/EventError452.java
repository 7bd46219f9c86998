/*
 * Builds the job notification for error452 about a source VM, related only to that VM's inventory
 * id. The title names the source job, the VM and the descriptor's source-object label. The
 * description names a target object, falling back to the VM when no target is given.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event for error 452
 */
@EventObject(uuid = "8A8380814F07F854714F07F854E11240",
	id = "error452", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError452 extends AbstractJobEvent {

	// targetObject is marked @N and may be null. job, sourceVm and sourceJobDescriptor are
	// dereferenced without checks.
	public EventError452(Job job, Identifiable sourceVm, @N Identifiable targetObject, JobTypeDescriptor sourceJobDescriptor) {
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(sourceVm));
		setL7Title("notification.error452.title", sourceJobDescriptor.getName(true), sourceVm.getName(), sourceJobDescriptor.getSourceObject(false));
		// With a null targetObject the description names sourceVm instead. The related ids stay on
		// the VM in both cases.
		final Identifiable object = targetObject == null ? sourceVm : targetObject;
		setL7Description("notification.error452.text", object.getName());
	}
}
