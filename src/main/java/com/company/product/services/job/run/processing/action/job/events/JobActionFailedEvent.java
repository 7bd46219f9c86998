package com.company.product.services.job.run.processing.action.job.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

import java.util.concurrent.TimeUnit;

/**
 * Raised when a job-level action fails, either for good or with a retry scheduled.
 */
@EventObject(uuid = "B13F00CD9DB94D8A9A867585CECD5934", id = "joex1", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class JobActionFailedEvent extends AbstractJobEvent {

    public JobActionFailedEvent(Job job, String actionName, Object reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.joex1.title", InventoryTypeService.toVid(job), job.getName(), actionName);
        setL7Description("notification.joex1.text", InventoryTypeService.toVid(job), job.getName(), actionName, getReason(reason));
    }

    /**
     * The retry form also tells in how many seconds the action runs again.
     */
    public JobActionFailedEvent(Job job, String actionName, Object reason, boolean willRetry, long retryInMs) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.joex1.title", InventoryTypeService.toVid(job), job.getName(), actionName);
        if (willRetry) {
            setL7Description("notification.joex1.text.retry", InventoryTypeService.toVid(job), job.getName(), actionName,
                    getReason(reason), TimeUnit.MILLISECONDS.toSeconds(retryInMs));
        } else {
            setL7Description("notification.joex1.text", InventoryTypeService.toVid(job), job.getName(), actionName, getReason(reason));
        }
    }
}
