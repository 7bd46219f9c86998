package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "D9AD4671885EBB449C7E1D5A9279A34C", id = "je.succeeded", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class JobExecutionSucceededEvent extends AbstractJobEvent {

    private final Long jobExecutionId;
    private final String reason;

    public JobExecutionSucceededEvent(Job job, String reason, int totalSeconds, Long jobExecutionId, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        this.jobExecutionId = jobExecutionId;
        this.reason = reason;
        setL7Title("event.je.succeeded.title");
        setL7Description("event.je.succeeded.text", job.getName(), RenderingUtils.prettyMilliseconds(totalSeconds * 1000L), descriptor.getJobTypeName(false),
                reason == null ? "" : reason);
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public String getReason() {
        return reason;
    }
}
