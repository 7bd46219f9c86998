/*
 * Defines the non-transient event raised when a job cannot be locked, with debug, error, info or
 * warning severity. It links the event to the job id and fills a localized title and description
 * with the job's vid and name. The description also gets a localized lock reason.
 */
package com.company.product.services.job.run.processing.action.job.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;

import java.util.Collection;

@EventObject(uuid = "8A9E9ED439E3765D0139E3765D7C0017", id = "joex0", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.ERROR,
        PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING })
public class JobCannotLockEvent extends AbstractJobEvent {

    public JobCannotLockEvent(Job job, Collection<LockingConstants.LOCK_REASON> lockReasons) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.joex0.title", InventoryTypeService.toVid(job), job.getName());
        // Only the first reason returned by the collection's iterator is shown. An empty
        // collection uses the "common.na" key instead.
        Object lockReason = I18nKeyUtils.i18nKey(!lockReasons.isEmpty() ? LockUtils.getLocalizedReasonText(lockReasons.iterator().next(), false) : "common.na");
        setL7Description("notification.joex0.text", InventoryTypeService.toVid(job), job.getName(), lockReason);
    }
}
