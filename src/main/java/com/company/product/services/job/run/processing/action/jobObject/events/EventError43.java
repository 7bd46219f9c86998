/*
 * Builds the notification for error43, which reports that a backup repository was detached while a
 * job handled a source VM. It extends AbstractRepositoryEvent rather than AbstractJobEvent. For
 * that reason it keeps its own job info and related ids and exposes them through JobAware and
 * RelatedEntityAware. The constructor turns the detach reason into a description string, links the
 * event to the VM and the repository, and fills a title and a description. The description's last
 * argument is an i18n key built from that reason string.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.JobAware;
import com.company.product.services.event.core.interfaces.RelatedEntityAware;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event for error 43
 */
@EventObject(uuid = "8A9E9EF43EE5708A013EE580801F0003",
		id = "error43", isTransient = false, supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError43 extends AbstractRepositoryEvent implements JobAware, RelatedEntityAware {

	// Backing field for JobAware, filled only through setJobInfo below.
	private EventJobInfo jobInfo;
	// Backing field for RelatedEntityAware; holds the VM vid followed by the repository vid after
	// construction.
	private String[] relatedVids;

	public EventError43(Job job,
						Identifiable sourceVm,
						BackupRepository backupRepository,
						JobTypeDescriptor sourceJobDescriptor,
						StateInfo.DETACH_REASON detatchReason) {
		// getDescription comes from the superclass. Its string result is wrapped by
		// I18nKeyUtils.i18nKey in the description rather than shown directly.
		String detachReason = getDescription(detatchReason);
		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(sourceVm), InventoryTypeService.toVid(backupRepository));
		setL7Title("notification.error43.title",
				sourceJobDescriptor.getName(true),
				sourceVm.getName(),
				sourceJobDescriptor.getSourceObject(false));
		// The repository vid appears twice: in the related ids and as the first description
		// argument, followed by the repository name.
		setL7Description("notification.error43.text",
				InventoryTypeService.toVid(backupRepository),
				backupRepository.getName(),
				I18nKeyUtils.i18nKey(detachReason));
	}

	@Override
	public EventJobInfo getJobInfo() {
		return jobInfo;
	}

	public void setJobInfo(EventJobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}

	@Override
	public String[] getRelatedVids() {
		return relatedVids;
	}

	// Stores the varargs array as given; getRelatedVids returns that same array.
	public void setRelatedVids(String... vids) {
		this.relatedVids = vids;
	}
}
