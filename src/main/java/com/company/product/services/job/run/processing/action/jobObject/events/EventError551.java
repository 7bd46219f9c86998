/*
 * Builds the critical job notification for error551, linking the job to a source object and a
 * backup repository. The title names the source job, the object and the descriptor's source-object
 * label. The description wraps the job's name in a lock-reason key and pairs it with the caller's
 * blockingActivity text.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event for error 551
 */
@EventObject(uuid = "401E4268AC604D0A8581923E5B8F9906",
	id = "error551", isTransient = false, isCritical = true, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError551 extends AbstractJobEvent {

	public EventError551(Job job,
		Identifiable sourceObject,
		BackupRepository backupRepository,
		String blockingActivity,
		JobTypeDescriptor sourceJobDescriptor) {
		setJobInfo(EventJobInfo.create(job.getId()));
		// Related ids are the source object's vid first, then the repository's; both objects must
		// be non-null.
		setRelatedVids(InventoryTypeService.toVid(sourceObject), InventoryTypeService.toVid(backupRepository));
		setL7Title("notification.error551.title",
			sourceJobDescriptor.getName(true),
			sourceObject.getName(),
			sourceJobDescriptor.getSourceObject(false));

		String jobName = job.getName();
		// The reason is a nested Lang key with jobName as its argument. It becomes the
		// description's first argument, and blockingActivity follows as plain text.
		Object reason = Lang.toKey("common.lock.reason.activity.run.long", jobName);

		setL7Description("notification.error551.text",
			reason,
			blockingActivity);
	}
}
