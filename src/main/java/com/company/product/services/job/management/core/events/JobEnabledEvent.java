package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "065BC151546E4EAB40ECE4E9AC6F6CB5", id = "edit6", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.DEBUG})
public class JobEnabledEvent extends AbstractJobEvent {

    private final Job job;
    private final Job.DISABLE_REASON reason;

    public JobEnabledEvent(Job job, JobTypeDescriptor jobDescriptor, Job.DISABLE_REASON reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.edit6.title");
        setL7Description("notification.edit6.text", job.getName(), jobDescriptor.getJobTypeName(false));
        this.job = job;
        this.reason = reason;
    }

    public Job getJob() {
        return job;
    }

    public Job.DISABLE_REASON getReason() {
        return reason;
    }
}
