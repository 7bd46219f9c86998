package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

/**
 * Event generated when the hypervisor refresh of a job fails
 */
@EventObject(uuid = "9D2E4F6A8B0C1D3E5F7A9B1C3D5E7F0A", id = "hypervisors.common.event.refresh.failed",
        isTransient = false, supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class HypervisorRefreshFailedEvent extends AbstractJobEvent {

    public HypervisorRefreshFailedEvent(Job job, long millisSpent) {
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.common.refresh.failed.title");
        setL7Description("event.common.refresh.failed.text", job.getName(),
                RenderingUtils.prettySecondsExact(millisSpent / 1000));
    }
}
