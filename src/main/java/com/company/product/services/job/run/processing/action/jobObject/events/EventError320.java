/*
 * Builds a warning or error job event for a source object and a backup repository. Both are added
 * as related inventory ids. The title names the job type, the source and the descriptor's object
 * word, and the description names only the repository.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "BD10D8E322914432A3A4790BC059DA3A", id = "error320", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError320 extends AbstractJobEvent {

    public EventError320(final Job job, final Identifiable sourceObject, final BackupRepository backupRepository, final JobTypeDescriptor jobTypeDescriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        // Related ids are passed source first, then repository. The description uses the
        // repository's name, not its inventory id, unlike the repository space events.
        setRelatedVids(InventoryTypeService.toVid(sourceObject), InventoryTypeService.toVid(backupRepository));
        setL7Title("notification.error320.title", jobTypeDescriptor.getName(true), sourceObject.getName(), jobTypeDescriptor.getSourceObject(false));
        setL7Description("notification.error320.text", backupRepository.getName());
    }

}
