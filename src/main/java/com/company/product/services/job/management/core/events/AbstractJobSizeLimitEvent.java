package com.company.product.services.job.management.core.events;

import com.company.product.services.event.core.model.AbstractEvent;

public abstract class AbstractJobSizeLimitEvent extends AbstractEvent {


    protected AbstractJobSizeLimitEvent(int jobCount, String recommendedMemory) {
        // The alarm is about the product, not a job: it tells that the memory given to it is too
        // small for the number of jobs.
        setL7Title("notification.jobsize.title");
        setL7Description("notification.jobsize.text", jobCount, recommendedMemory);
    }
}
