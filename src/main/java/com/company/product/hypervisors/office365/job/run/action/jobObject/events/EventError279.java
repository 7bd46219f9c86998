package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "3D23BA1D03A53F6BBDFCBC9653090CD4", id = "error279", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError279 extends AbstractJobEvent {

    public EventError279(Job job, Identifiable sourceItem, String value, BrandingResolver brandingResolver) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(sourceItem));
        setL7Title("notification.error279.title", sourceItem.getName());
        setL7Description("notification.error279.text",
                toVid(job),
                job.getName(),
                toVid(sourceItem),
                sourceItem.getName(),
                value,
                brandingResolver.getProductName());
    }
}
