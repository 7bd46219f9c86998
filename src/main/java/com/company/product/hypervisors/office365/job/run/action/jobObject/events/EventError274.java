package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "FFE35D34CC5D3709B84FEFC3B6B6FFBF", id = "error274", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError274 extends AbstractJobEvent {

    public EventError274(Job job, Identifiable sourceItem, String value, String details, BrandingResolver brandingResolver) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(sourceItem));
        setL7Title("notification.error274.title", sourceItem.getName());
        setL7Description("notification.error274.text",
                toVid(job),
                job.getName(),
                toVid(sourceItem),
                sourceItem.getName(),
                value,
                details,
                brandingResolver.getProductName());
    }
}
