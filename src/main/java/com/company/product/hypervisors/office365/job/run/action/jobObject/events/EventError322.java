package com.company.product.hypervisors.office365.job.run.action.jobObject.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "0BB27B03DF403375A9A608B1192DAF4A", id = "error322", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError322 extends AbstractJobEvent {

    public EventError322(Job job, BrandingResolver brandingResolver) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.error322.title", job.getName());
        setL7Description("notification.error322.text",
                toVid(job),
                job.getName(),
                brandingResolver.getProductName());
    }
}
