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
 * Raised when one job object has been processed successfully.
 */
@EventObject(uuid = "BE7D5571BF32455FB8D685E83684A90F", id = "jo.succeeded", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class JobObjectProcessingSucceededEvent extends AbstractJobEvent {

    public JobObjectProcessingSucceededEvent(Job job, SourceObjectInfo srcInfo, int secondsSpent, JobTypeDescriptor descriptor, Long jobExecutionId) {
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        setRelatedVids(srcInfo.getVid());
        setL7Title("event.jo.succeeded.title", descriptor.getSourceObject(true), srcInfo.getName());
        setL7Description("event.jo.succeeded.text", descriptor.getSourceObject(false), srcInfo.getName(), job.getName(),
                RenderingUtils.prettyMilliseconds(secondsSpent * 1000L));
    }
}
