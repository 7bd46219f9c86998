package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "D3EBEEB1273DAE538D62C28302ACC0A7", id = "edit7", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.DEBUG})
public class JobDisabledEvent extends AbstractJobEvent {

    private final Job job;
    private final Job.DISABLE_REASON reason;

    public JobDisabledEvent(Job job, JobTypeDescriptor jobDescriptor, Job.DISABLE_REASON reason) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.edit7.title");
        setL7Description("notification.edit7.text", job.getName(), jobDescriptor.getJobTypeName(false));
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
