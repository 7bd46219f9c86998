package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.events.dto.SkippedJobRunEventInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "869A43D56A2E902B9EB9172ECD790F8F", id = "joex36", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class ScheduledRunSkippedAlreadyRunningEvent extends AbstractJobEvent {

    private final SkippedJobRunEventInfo skippedRun;

    public ScheduledRunSkippedAlreadyRunningEvent(Job job, String jobScheduleName, SkippedJobRunEventInfo skippedRun) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.joex36.title");
        setL7Description("notification.joex36.text", job.getName(), jobScheduleName);
        this.skippedRun = skippedRun;
    }

    public SkippedJobRunEventInfo getSkippedRun() {
        return skippedRun;
    }
}
