package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

@EventObject(uuid = "FC446D3D0BC745A4AD2F1FE0942323D1", id = "error372", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError372 extends AbstractJobEvent {

    public EventError372(Job job, String scanServerName) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.error372.title", toVid(job), job.getName());
        setL7Description("notification.error372.text", toVid(job), job.getName(), scanServerName);
    }
}
