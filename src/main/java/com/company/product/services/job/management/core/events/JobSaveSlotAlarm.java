package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "1568A3F722D75DECFBA73BF55C871149", id = "edit10", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class JobSaveSlotAlarm extends AbstractJobEvent {


    public JobSaveSlotAlarm(Job job) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.edit10.title");
        setL7Description("notification.edit10.text", job.getName());
    }
}
