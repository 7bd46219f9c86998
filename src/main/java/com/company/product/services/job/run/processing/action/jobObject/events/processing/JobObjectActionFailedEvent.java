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
 * Raised when one action of a job object fails.
 */
@EventObject(uuid = "377A2450ACCF47878E289A19B23C8882", id = "jo.action.failed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class JobObjectActionFailedEvent extends AbstractJobEvent {

    public JobObjectActionFailedEvent(Job job, SourceObjectInfo srcInfo, JobTypeDescriptor descriptor, String actionName, Object reason, int secondsSpent,
                                      Long jobExecutionId) {
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        setRelatedVids(srcInfo.getVid());
        setL7Title("event.jo.action.failed.title", actionName, descriptor.getSourceObject(false), srcInfo.getName());
        setL7Description("event.jo.action.failed.text", actionName, descriptor.getSourceObject(false), srcInfo.getName(), job.getName(),
                getReason(reason), RenderingUtils.prettyMilliseconds(secondsSpent * 1000L));
    }
}
