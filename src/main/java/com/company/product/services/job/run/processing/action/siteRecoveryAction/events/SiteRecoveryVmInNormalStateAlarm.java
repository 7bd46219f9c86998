package com.company.product.services.job.run.processing.action.siteRecoveryAction.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

/**
 * Raised when a failback finds the VM not in the failover state.
 */
@EventObject(uuid = "06B3942D531A4A7D92907A91044A9FF7", id = "sr2", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class SiteRecoveryVmInNormalStateAlarm extends AbstractJobEvent {

    public SiteRecoveryVmInNormalStateAlarm(Job job, String vmVid, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(vmVid);
        setL7Title("notification.sr2.title", descriptor.getSourceObject(true));
        setL7Description("notification.sr2.text", descriptor.getSourceObject(false), vmVid, toVid(job), job.getName());
    }
}
