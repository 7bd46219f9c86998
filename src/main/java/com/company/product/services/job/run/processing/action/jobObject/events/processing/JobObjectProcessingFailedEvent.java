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
 * Raised when the processing of one job object failed; with a retry the text tells when it runs again.
 */
@EventObject(uuid = "C82A092E20654DE6A52D587720FF06A0", id = "jo.failed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class JobObjectProcessingFailedEvent extends AbstractJobEvent {

    public JobObjectProcessingFailedEvent(Job job, SourceObjectInfo srcInfo, Object reason, int secondsSpent, boolean willRetry, long retryInMs,
                                          JobTypeDescriptor descriptor, Long jobExecutionId) {
        setJobInfo(EventJobInfo.create(job.getId(), jobExecutionId));
        setRelatedVids(srcInfo.getVid());
        setL7Title("event.jo.failed.title", descriptor.getSourceObject(true), srcInfo.getName());
        if (willRetry) {
            setL7Description("event.jo.failed.text.retry", descriptor.getSourceObject(false), srcInfo.getName(), job.getName(),
                    getReason(reason), RenderingUtils.prettyMilliseconds(retryInMs));
        } else {
            setL7Description("event.jo.failed.text", descriptor.getSourceObject(false), srcInfo.getName(), job.getName(),
                    getReason(reason), RenderingUtils.prettyMilliseconds(secondsSpent * 1000L));
        }
    }
}
