package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(uuid = "865ACE2CE46CBC134EF798E45D7154EE", id = "jobsize5", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class JobSizeLevel5LimitEvent extends AbstractJobSizeLimitEvent {


    public JobSizeLevel5LimitEvent() {
        super(300, "24 GB");
    }
}
