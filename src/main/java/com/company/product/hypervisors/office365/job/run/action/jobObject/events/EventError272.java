package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "FCEC3570AD273FDD9028802F6899E4F5", id = "error272", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError272 extends AbstractJobEvent {

    public EventError272(Job job, Identifiable sourceItem, String value, String details, BrandingResolver brandingResolver) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(sourceItem));
        setL7Title("notification.error272.title", sourceItem.getName());
        setL7Description("notification.error272.text",
                toVid(job),
                job.getName(),
                toVid(sourceItem),
                sourceItem.getName(),
                value,
                details,
                brandingResolver.getProductName());
    }
}
