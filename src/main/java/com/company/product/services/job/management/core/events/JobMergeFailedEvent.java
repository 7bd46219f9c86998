package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "370B330673E28AF6D693B748E5C5AF1E", id = "merge3", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class JobMergeFailedEvent extends AbstractJobEvent {


    public JobMergeFailedEvent(Job sourceJob, Job targetJob, boolean aboutSourceJob, Integer timeSpent, JobTypeDescriptor descriptor) {
        Job job = aboutSourceJob ? sourceJob : targetJob;
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.merge3.title");
        setL7Description(aboutSourceJob ? "notification.merge3.source.text" : "notification.merge3.target.text", sourceJob.getName(), targetJob.getName(),
                descriptor.getJobTypeName(false), RenderingUtils.prettyMilliseconds(timeSpent == null ? 0L : timeSpent * 1000L));
    }
}
