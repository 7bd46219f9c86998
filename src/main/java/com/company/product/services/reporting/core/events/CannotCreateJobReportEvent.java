/*
 * Defines the failure event for a job report that cannot be created, registered as non-transient
 * with error, warning or info severity. The constructor links the event to the job through its id
 * and fills the localized description with the job name and a reason.
 */
package com.company.product.services.reporting.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.keys.I18nKeyUtils;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A9E9ED23B3925BC013B3925BCAA0000",
        id = "reporting.job.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class CannotCreateJobReportEvent extends AbstractJobEvent {

    // The job must not be null, because its id and name are read directly.
    public CannotCreateJobReportEvent(Job job, String reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.reporting.job.failed.title");
        // A null reason falls back to the common.reason.logs key, so the text never lacks a
        // reason.
        setL7Description("event.reporting.job.failed.text", job.getName(),
                getReason(null != reason ? reason : I18nKeyUtils.i18nKey("common.reason.logs")));
    }

}
