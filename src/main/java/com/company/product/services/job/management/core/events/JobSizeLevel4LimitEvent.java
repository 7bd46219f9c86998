package com.company.product.services.job.management.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

@EventObject(uuid = "7933B0E7B7FDD3DA234FD85A73F21049", id = "jobsize4", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class JobSizeLevel4LimitEvent extends AbstractJobSizeLimitEvent {


    public JobSizeLevel4LimitEvent() {
        super(200, "16 GB");
    }
}
