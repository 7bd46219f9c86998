package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

/**
 * Raised when a recovered VM was created but could not be added to the inventory, so the job
 * object is reported as skipped.
 */
@EventObject(uuid = "FD660F4FC14C45EAB645D428A92B0750", id = "joex136", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class RecoveredVmNotAccountedAlarm extends AbstractJobEvent {

    public RecoveredVmNotAccountedAlarm(Job job, String sourceVid, String vmName) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(sourceVid);
        setL7Title("notification.joex136.title", vmName);
        setL7Description("notification.joex136.text", vmName, toVid(job), job.getName());
    }
}
