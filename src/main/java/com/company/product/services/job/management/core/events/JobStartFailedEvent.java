/*
 * Builds a non-transient event reporting that a job failed to start. Either argument may be
 * missing, and each falls back to a localized placeholder.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "2C9050823A376EA5013A376EA5E10000",
        id = "job.start.failed",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO,
                                PlatformEventConstants.SEVERITY.WARNING,
                                PlatformEventConstants.SEVERITY.ERROR})
public class JobStartFailedEvent extends AbstractJobEvent {
    public JobStartFailedEvent(@N Job job, String reason) {
        // With no job the event carries null job info instead of throwing.
        setJobInfo(job == null ? null : EventJobInfo.create(job.getId()));
        setL7Title("event.job.start.failed.title");
        // Fallbacks are chosen per argument: for example, a null job with reason "timeout" gives
        // the common.na key and "timeout". A null reason gives the common.reason.logs key.
        setL7Description("event.job.start.failed.text",
                                job == null ? I18nKeyUtils.i18nKey("common.na") : job.getName(),
                                reason == null ? I18nKeyUtils.i18nKey("common.reason.logs") : reason);
    }
}
