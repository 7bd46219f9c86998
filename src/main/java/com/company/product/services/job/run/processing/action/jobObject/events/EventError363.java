/*
 * Builds the job notification for error363 and links it to a source object and a backup
 * repository. The title names the source job, the source object, the descriptor's source-object
 * label and the repository. The description carries a reason that getReason derives from the error
 * argument e.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.i18n.keys.LangKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event for error 363
 */
@EventObject(uuid = "8A9E9EF241CC38C10141CC38C8D68602", id = EventError363.ERROR_363, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError363 extends AbstractJobEvent {
	static final String ERROR_363 = "error363";

	public EventError363(Job job,
		Identifiable sourceObject,
		BackupRepository backupRepository,
		BackupRepository restoredFromBackupRepository,
		JobTypeDescriptor sourceJobDescriptor,
		Object e) {
		// job is dereferenced without a null check, so callers must always pass one; sourceObject,
		// backupRepository and sourceJobDescriptor are used the same way.
		setJobInfo(EventJobInfo.create(job.getId()));
		// Related ids are recorded in a fixed order: the source object's vid first, then the
		// backup repository's.
		setRelatedVids(InventoryTypeService.toVid(sourceObject), InventoryTypeService.toVid(backupRepository));
		setL7Title("notification.error363.title",
			sourceJobDescriptor.getName(true),
			sourceObject.getName(),
			sourceJobDescriptor.getSourceObject(false),
			backupRepository.getName());
		// When e is a LangKey it is first passed through I18nKeyUtils.removeLastDots, and the
		// result goes to getReason. Any other object, such as plain text, goes to getReason
		// unchanged.
		setL7Description("notification.error363.text",
			getReason(e instanceof LangKey ? I18nKeyUtils.removeLastDots((LangKey) e) : e));
	}
}
