package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "0AC746E6F7DEAAECB2D26EE5C465EC45", id = "edit8", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class JobEditedAlarm extends AbstractJobEvent {

    private final SaveJobRequest.SAVE_ORIGIN origin;

    public JobEditedAlarm(Job job, SaveJobRequest.SAVE_ORIGIN origin) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("notification.edit8.title");
        setL7Description("notification.edit8.text", job.getName());
        this.origin = origin;
    }

    public SaveJobRequest.SAVE_ORIGIN getOrigin() {
        return origin;
    }
}
