package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "F1A67841DACE4906A4C0C422E9760782", id = "joex140", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex140 extends AbstractJobEvent {

    public EventJoex140(Job job, BackupObject targetItem, JobTypeDescriptor descriptor, boolean corrupted) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(targetItem));
        setL7Title("notification.joex140.title", descriptor.getName(true), targetItem.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.joex140.text",
                toVid(job),
                job.getName(),
                toVid(targetItem),
                targetItem.getName(),
                corrupted);
    }
}
