/*
 * Builds a job-modified notification event. It attaches the job's id as job info and sets
 * localized title and description keys. It keeps the job, its name and the save origin readable
 * through generated getters.
 */
package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;

@Getter
@EventObject(uuid = "FCC366A8CD56498F91A6F3C1EE9267D7",
        id = "edit5",
        supportedSeverities = { PlatformEventConstants.SEVERITY.DEBUG,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.WARNING})
public class JobModifiedEvent extends AbstractJobEvent {

    // Copied once at construction, so it holds the name the job had when the event was built.
    private final String jobName;
    private final Job job;
    // Passed through unchecked, so it can be null if the caller passes null.
    private final SaveJobRequest.SAVE_ORIGIN origin;

    public JobModifiedEvent(Job job, JobTypeDescriptor jobDescriptor, SaveJobRequest.SAVE_ORIGIN origin) {
        // job and jobDescriptor must be non-null, since both are dereferenced here without checks.
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.edit5.title");
        // The description gets two arguments in this order: the job name, then the descriptor's
        // type name.
        setL7Description("notification.edit5.text", job.getName(), jobDescriptor.getJobTypeName(false));

        this.jobName = job.getName();
        this.job = job;
        this.origin = origin;
    }
}
