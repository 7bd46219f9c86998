/*
 * Builds the job notification for error453 about a source VM and a backup repository. Through
 * ParameterAware it exposes the repository as a pair: the repository id on the left and the
 * backup-repository type uuid on the right. The title carries the job's own name rather than a
 * descriptor name, and the description names the repository.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event for Error 453
 */
@EventObject(uuid = "4C1D7F92A6B84E30B5C7E1A83D6F0453",
	id = "error453", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError453 extends AbstractJobEvent implements ParameterAware {

	// Repository id captured at construction; read back through getLParam.
	private final Long lParam;

	public EventError453(Job job, Identifiable sourceVm, BackupRepository repository) {
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(sourceVm));
		setL7Title("notification.error453.title", job.getName());
		setL7Description("notification.error453.text", repository.getName());
		// Because lParam is final, this assignment must stay on every constructor path. It runs
		// after the text is set, so repository must be non-null.
		this.lParam = repository.getId();
	}

	@Override
	public Long getLParam() {
		return lParam;
	}

	// Returns a constant type uuid, so every instance reports the same right-hand parameter
	// whatever repository it was built with.
	@Override
	public Long getRParam() {
		return ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();
	}
}
