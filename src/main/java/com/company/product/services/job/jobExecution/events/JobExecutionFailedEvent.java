/*
 * Builds a persistent job-execution failure event that carries the job id, execution id, job name
 * and a failure reason. The constructor first attaches job info to the base event, then fills its
 * own fields, then sets localized title and description keys, so the getters just return what was
 * captured at construction.
 */
package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

import static com.company.product.services.event.PlatformEventConstants.SEVERITY.ERROR;
import static com.company.product.services.event.PlatformEventConstants.SEVERITY.INFO;
import static com.company.product.services.event.PlatformEventConstants.SEVERITY.WARNING;
import static com.company.product.services.i18n.keys.I18nKeyUtils.i18nKey;

@EventObject(
        uuid = "2C9050823360176301336026F4850002",
        id = "je.failed",
        supportedSeverities = {ERROR, WARNING, INFO},
        isTransient = false
)
public class JobExecutionFailedEvent extends AbstractJobEvent {

    private Long jobExecutionId;
    private Long jobId;
    // Typed Object because it holds either the caller's String or an i18n key object.
    private Object reason;
    private String jobName;

    public JobExecutionFailedEvent(Job job, String reason, int totalSeconds, Long jobExecutionId, JobTypeDescriptor descriptor) {
        super();
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        this.jobExecutionId = jobExecutionId;
        this.jobId = job.getId();
        this.jobName = job.getName();
        // A null reason is replaced by a generic i18n key, so getReason never returns null.
        this.reason = reason == null ? i18nKey("common.reason.logs") : reason;
        setL7Title("event.je.failed.title");
        // The L suffix makes the multiplication long, which avoids int overflow on long runs. For
        // example, 90 seconds becomes 90000 ms before it is passed to prettyMilliseconds.
        setL7Description("event.je.failed.text", job.getName(),
                RenderingUtils.prettyMilliseconds(totalSeconds * 1000L), descriptor.getJobTypeName(false));
    }

    public Long getJobId() {
        return jobId;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public Object getReason() {
        return reason;
    }

    public String getJobName() {
        return jobName;
    }
}
