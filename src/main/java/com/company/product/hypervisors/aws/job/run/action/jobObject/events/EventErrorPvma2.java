package com.company.product.hypervisors.aws.job.run.action.jobObject.events;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.inventory.core.type.InventoryTypeService.toVid;

/**
 * The VM agent of the source item cannot serve a feature the job uses; the reason and the feature are named.
 */
@EventObject(uuid = "78A033AD4C234B9085E4BB4237620990", id = "errorPvma2", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventErrorPvma2 extends AbstractJobEvent {

    public EventErrorPvma2(Job job, Identifiable sourceItem, Object reason, String featureName) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setRelatedVids(toVid(sourceItem));
        setL7Title("notification.errorPvma2.title", sourceItem.getName(), featureName);
        setL7Description("notification.errorPvma2.text", toVid(job), job.getName(), toVid(sourceItem), sourceItem.getName(), featureName, reason);
    }
}
