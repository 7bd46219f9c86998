package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "6AA049455A498F632EF98DDB57247C58", id = "merge1", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class JobMergeSucceededEvent extends AbstractJobEvent {


    public JobMergeSucceededEvent(Job sourceJob, Job targetJob, boolean aboutSourceJob, JobTypeDescriptor descriptor) {
        // The event is raised once for each of the two jobs; the other one is named in the text.
        Job job = aboutSourceJob ? sourceJob : targetJob;
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.merge1.title");
        setL7Description(aboutSourceJob ? "notification.merge1.source.text" : "notification.merge1.target.text", sourceJob.getName(), targetJob.getName(),
                descriptor.getJobTypeName(false));
    }
}
