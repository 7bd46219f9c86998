package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(uuid = "F338C930892DEF1D0E424CFFE4E1E4A1", id = "jobsize3", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class JobSizeLevel3LimitEvent extends AbstractJobSizeLimitEvent {


    public JobSizeLevel3LimitEvent() {
        super(100, "8 GB");
    }
}
