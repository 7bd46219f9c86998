/*
 * Builds the critical job notification for error85 for a source object and its backup repository.
 * It keeps the autorun flag and the repository id for callers through isAutorun and getBrId. The
 * title names the source job, the object and the descriptor's source-object label. The description
 * carries the repository's vid and name, then one of two nested keys chosen by autorun.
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
 * Event for error 85
 */
@EventObject(uuid = "A323C1AE8AD04A93B9420B9A2ECA9B09", id = "error85", isTransient = false, isCritical = true, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError85 extends AbstractJobEvent {

	// Same flag that selected the description key; kept so callers can read it back.
	private boolean autorun;
	// Repository id only; the repository object itself is not retained.
	private Long brId;

	public EventError85(Job job, Identifiable sourceObject, BackupRepository backupRepository, boolean autorun, JobTypeDescriptor sourceJobDescriptor) {
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(sourceObject), InventoryTypeService.toVid(backupRepository));
		setL7Title("notification.error85.title",
			sourceJobDescriptor.getName(true),
			sourceObject.getName(),
			sourceJobDescriptor.getSourceObject(false));
		// autorun true selects notification.error85.text.2 and false selects
		// notification.error85.text.1, as the third description argument.
		setL7Description("notification.error85.text",
			InventoryTypeService.toVid(backupRepository),
			backupRepository.getName(),
			Lang.toKey(autorun ? "notification.error85.text.2" : "notification.error85.text.1"));

		this.autorun = autorun;
		// backupRepository is dereferenced here and above, so it must be non-null.
		this.brId = backupRepository.getId();
	}

	public boolean isAutorun() {
		return autorun;
	}

	public Long getBrId() {
		return brId;
	}
}
