/*
 * Builds the event raised when a job is partially stopping, with a localized title and a
 * description naming the job, the reason and the kind of job.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

import static com.company.product.services.event.PlatformEventConstants.SEVERITY.ERROR;
import static com.company.product.services.event.PlatformEventConstants.SEVERITY.INFO;
import static com.company.product.services.event.PlatformEventConstants.SEVERITY.WARNING;
import static com.company.product.services.i18n.keys.I18nKeyUtils.i18nKey;

@EventObject(
        uuid = "8A8380816224D416016224D4169D0000",
        id = "je.partial.stopping",
        supportedSeverities = {ERROR, WARNING, INFO},
        isTransient = false
)
public class JobExecutionPartialStoppingEvent extends AbstractJobEvent {

    public JobExecutionPartialStoppingEvent(Job job, Object reason, JobTypeDescriptor descriptor) {
        // Only the job id is attached; no execution id is passed here.
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.je.stopping.partial.title");
        // A null reason falls back to the common logs key before getReason is applied. Real-time
        // replication jobs show the literal word job, and since only the chosen branch runs, the
        // descriptor may be null for those jobs alone.
        setL7Description("event.je.stopping.partial.text", job.getName(), getReason(
                reason == null ? i18nKey("common.reason.logs") : reason),
                job.getType() == Job.TYPE.REAL_TIME_REPLICATION ? "job" : descriptor.getJobTypeName(false));
    }

}
