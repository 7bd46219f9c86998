package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "11DB74B4E67F031AA653E6AA4ACF6452", id = "je.message", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class JobExecutionPostingMessageEvent extends AbstractJobEvent {

    private final String message;

    public JobExecutionPostingMessageEvent(Job job, String message, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        this.message = message;
        setL7Title("event.je.message.title");
        setL7Description("event.je.message.text", job.getName(), message, descriptor.getJobTypeName(false));
    }

    public String getMessage() {
        return message;
    }
}
