package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "12C936F664B34CF0A262FCAA6370EE4D", id = "joex134", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class SelectedSavepointAbsentAlarm extends AbstractJobEvent {

    public SelectedSavepointAbsentAlarm(Job job,
            String selectedSavepointName,
            String usedSavepointName,
            Identifiable sourceItem,
            boolean failed,
            JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(sourceItem));
        setL7Title("notification.joex134.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.joex134.text",
                toVid(job),
                job.getName(),
                selectedSavepointName,
                usedSavepointName,
                toVid(sourceItem),
                sourceItem.getName(),
                failed);
    }
}
