package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(uuid = "5C3A498917709AF4271E48F6E10B8504", id = "jobsize2", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class JobSizeLevel2LimitEvent extends AbstractJobSizeLimitEvent {


    public JobSizeLevel2LimitEvent() {
        super(50, "4 GB");
    }
}
