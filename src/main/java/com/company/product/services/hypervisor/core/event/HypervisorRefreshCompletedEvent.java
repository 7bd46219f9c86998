package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

/**
 * Event generated when the hypervisor refresh of a job completes
 */
@EventObject(uuid = "7B1C9E2A5D3F4A6B8C0D2E4F6A8B0C1D", id = "hypervisors.common.event.refresh.completed",
        isTransient = false, supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class HypervisorRefreshCompletedEvent extends AbstractJobEvent {

    public HypervisorRefreshCompletedEvent(Job job, long millisSpent) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.common.refresh.completed.title");
        setL7Description("event.common.refresh.completed.text", job.getName(),
                RenderingUtils.prettySecondsExact(millisSpent / 1000));
    }
}
