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
 * Raised when the processing of one job object was stopped.
 */
@EventObject(uuid = "FBE88525122F491BB4F5C8CBC60B9072", id = "jo.stopped", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class JobObjectProcessingStoppedEvent extends AbstractJobEvent {

    public JobObjectProcessingStoppedEvent(Job job, SourceObjectInfo srcInfo, int secondsSpent, JobTypeDescriptor descriptor, Long jobExecutionId) {
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        setRelatedVids(srcInfo.getVid());
        setL7Title("event.jo.stopped.title", descriptor.getSourceObject(true), srcInfo.getName());
        setL7Description("event.jo.stopped.text", descriptor.getSourceObject(false), srcInfo.getName(), job.getName(),
                RenderingUtils.prettyMilliseconds(secondsSpent * 1000L));
    }
}
