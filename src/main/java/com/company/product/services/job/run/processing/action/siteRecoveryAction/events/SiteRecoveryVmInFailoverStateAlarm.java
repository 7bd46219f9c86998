package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

/**
 * Raised when a failover finds the VM already failed over.
 */
@EventObject(uuid = "A8FF6ACBB4FB43F69522E854929F52A8", id = "sr3", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class SiteRecoveryVmInFailoverStateAlarm extends AbstractJobEvent {

    public SiteRecoveryVmInFailoverStateAlarm(Job job, String vmVid, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(vmVid);
        setL7Title("notification.sr3.title", descriptor.getSourceObject(true));
        setL7Description("notification.sr3.text", descriptor.getSourceObject(false), vmVid, toVid(job), job.getName());
    }
}
