package com.company.product.services.ict.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

@EventObject(
    uuid = "13D307EDC1AD25801EC970D4D52D86C3",
    id = "ict.source.not.found",
    isTransient = false,
    supportedSeverities = {
                           PlatformEventConstants.SEVERITY.DEBUG,
                           PlatformEventConstants.SEVERITY.ERROR,
                           PlatformEventConstants.SEVERITY.INFO,
                           PlatformEventConstants.SEVERITY.WARNING}
)
public class SourceItemNotFoundRunAlarm extends AbstractJobEvent {

  // The source item of the job object no longer exists, so the run has no step for it.
  public SourceItemNotFoundRunAlarm(Job job, SourceObject sourceObject, JobTypeDescriptor describe) {
    setJobInfo(EventJobInfo.create(job.getId()));
    setRelatedVids(sourceObject.getSourceVid());
    setL7Title("notification.ict.source.not.found.title", sourceObject.getName());
    setL7Description("notification.ict.source.not.found.text", sourceObject.getName(), describe.getSourceObject(false), job.getName());
  }
}
