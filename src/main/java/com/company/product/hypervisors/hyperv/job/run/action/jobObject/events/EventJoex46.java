package com.company.product.hypervisors.hyperv.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;

/**
 * The folder for the files of a target VM could not be created on the target host.
 */
@EventObject(uuid = "C2BECC9730D32E8FE0C442766C1FE8E8", id = "joex46", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventJoex46 extends AbstractJobEvent {

    public EventJoex46(Job job, SourceObjectInfo sourceItem, String targetPath, JobTypeDescriptor descriptor) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.joex46.title", descriptor.getName(true), sourceItem.getName());
        setL7Description("notification.joex46.text", targetPath, sourceItem.getName(), job.getName());
    }
}
