package com.company.product.services.job.run.processing.action.jobObject.events.processing;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.utils.RenderingUtils;

/**
 * Raised when the processing of one job object starts.
 */
@EventObject(uuid = "D5A01FE9F5FC451A8DAC45C7DE8F849E", id = "jo.started", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class JobObjectProcessingStartedEvent extends AbstractJobEvent {

    public JobObjectProcessingStartedEvent(Job job, SourceObjectInfo srcInfo, JobTypeDescriptor descriptor, Long jobExecutionId) {
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        setRelatedVids(srcInfo.getVid());
        setL7Title("event.jo.started.title", descriptor.getSourceObject(true), srcInfo.getName());
        setL7Description("event.jo.started.text", descriptor.getSourceObject(false), srcInfo.getName(), job.getName());
    }
}
