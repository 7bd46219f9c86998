package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "FCC133386EFF30371D69287FC43520B2", id = "edit9", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class JobPriorityEditedAlarm extends AbstractJobEvent {


    public JobPriorityEditedAlarm(Job job) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.edit9.title");
        setL7Description("notification.edit9.text", job.getName(), job.getJobOptions() == null ? null : job.getJobOptions().getJobPriority());
    }
}
