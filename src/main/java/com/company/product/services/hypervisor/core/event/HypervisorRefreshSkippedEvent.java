/*
 * Job event that records a skipped hypervisor refresh; it links to the job by id and names both
 * the job and the source object in its description.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "A3FB44E808DB4364B31153035EE48355", id = "hypervisors.common.event.refresh.skipped",
        isTransient = false, supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class HypervisorRefreshSkippedEvent extends AbstractJobEvent {

    public HypervisorRefreshSkippedEvent(Job job, String sourceObjectName) {
        // Job info holds only the job id; the job must be non-null, because both its id and its
        // name are read here.
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.common.refresh.skipped.title");
        setL7Description("event.common.refresh.skipped.text", job.getName(), sourceObjectName);
    }

}
