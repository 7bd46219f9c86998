package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "1348D36E05854F02A9FD7D77F7A5630B", id = "error144", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError144 extends AbstractJobEvent {

    public EventError144(Job job,
            String integrationSoftwareName,
            Identifiable sourceItem,
            JobTypeDescriptor descriptor,
            I18nKey reason,
            JobOptions.VM_VERIFICATION_TYPE verificationType) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(sourceItem));
        setL7Title("notification.error144.title", descriptor.getName(true), sourceItem.getName(), descriptor.getSourceObject(false));
        setL7Description("notification.error144.text",
                toVid(job),
                job.getName(),
                integrationSoftwareName,
                toVid(sourceItem),
                sourceItem.getName(),
                reason,
                verificationType);
    }
}
