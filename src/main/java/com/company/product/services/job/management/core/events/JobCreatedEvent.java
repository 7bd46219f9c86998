package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "455E75017606CED925FA8BA419D5855C", id = "edit4", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.DEBUG})
public class JobCreatedEvent extends AbstractJobEvent {

    private final Job job;
    private final SaveJobRequest.SAVE_ORIGIN origin;

    public JobCreatedEvent(Job job, JobTypeDescriptor jobDescriptor, SaveJobRequest.SAVE_ORIGIN origin) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.edit4.title");
        setL7Description("notification.edit4.text", job.getName(), jobDescriptor.getJobTypeName(false));
        this.job = job;
        this.origin = origin;
    }

    public Job getJob() {
        return job;
    }

    public SaveJobRequest.SAVE_ORIGIN getOrigin() {
        return origin;
    }
}
