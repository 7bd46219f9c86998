package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(uuid = "F507076EC96753BAD2D31E02479C232A", id = "jobsize1", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class JobSizeLevel1LimitEvent extends AbstractJobSizeLimitEvent {


    public JobSizeLevel1LimitEvent() {
        super(30, "2 GB");
    }
}
