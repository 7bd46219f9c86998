package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.events.dto.SkippedJobRunEventInfo;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "A5289AF65B1762F6728D429D12B93E50", id = "joex35", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.INFO})
public class EventJoex35 extends AbstractJobEvent {

    private final SkippedJobRunEventInfo skippedRun;

    public EventJoex35(Job job, String jobScheduleName, String skippedScheduleNumber, String skippedScheduleType, String skippedScheduleRetention,
                       String higherScheduleNumber, String higherScheduleType, String higherScheduleRetention, SkippedJobRunEventInfo skippedRun) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.joex35.title");
        setL7Description("notification.joex35.text", job.getName(), jobScheduleName, skippedScheduleNumber, skippedScheduleType, skippedScheduleRetention,
                higherScheduleNumber, higherScheduleType, higherScheduleRetention);
        this.skippedRun = skippedRun;
    }

    public SkippedJobRunEventInfo getSkippedRun() {
        return skippedRun;
    }
}
