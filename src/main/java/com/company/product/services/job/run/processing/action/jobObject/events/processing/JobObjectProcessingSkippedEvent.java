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
 * Raised when the processing of one job object was skipped.
 */
@EventObject(uuid = "69E467112A7044ED8319A11510737713", id = "jo.skipped", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class JobObjectProcessingSkippedEvent extends AbstractJobEvent {

    public JobObjectProcessingSkippedEvent(Job job, SourceObjectInfo srcInfo, int secondsSpent, JobTypeDescriptor descriptor, Long jobExecutionId) {
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        setRelatedVids(srcInfo.getVid());
        setL7Title("event.jo.skipped.title", descriptor.getSourceObject(true), srcInfo.getName());
        setL7Description("event.jo.skipped.text", descriptor.getSourceObject(false), srcInfo.getName(), job.getName(),
                RenderingUtils.prettyMilliseconds(secondsSpent * 1000L));
    }
}
