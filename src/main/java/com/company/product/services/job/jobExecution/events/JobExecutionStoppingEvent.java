/*
 * Builds the event raised when a job is stopping, with a localized title and a description naming
 * the job, the reason and the job type name.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.event.PlatformEventConstants.SEVERITY.ERROR;
import static com.company.product.services.event.PlatformEventConstants.SEVERITY.INFO;
import static com.company.product.services.event.PlatformEventConstants.SEVERITY.WARNING;
import static com.company.product.services.i18n.keys.I18nKeyUtils.i18nKey;

@EventObject(
        uuid = "8A9E9ED135BEAD280135BEAD28480000",
        id = "je.stopping",
        supportedSeverities = {ERROR, WARNING, INFO},
        isTransient = false
)
public class JobExecutionStoppingEvent extends AbstractJobEvent {

    // The reason is already an I18nKey; null falls back to the common logs key before getReason is
    // applied.
    public JobExecutionStoppingEvent(Job job, I18nKey reason, JobTypeDescriptor descriptor) {
        // Only the job id is attached, with no execution id, unlike the stopped and failed events.
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.je.stopping.title");
        setL7Description("event.je.stopping.text", job.getName(),
                getReason(reason == null ? i18nKey("common.reason.logs") : reason),
                descriptor.getJobTypeName(false));
    }
}
