/*
 * Links the event to its job by id and puts the job name into the description.
 */
package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;

/**
 * Event generated on the start of a hypervisor refresh job
 */
@EventObject(uuid = "C993E88A8D334847B2A190DEC7467059", id = "hypervisors.common.event.refresh.started",
        isTransient = false, supportedSeverities = PlatformEventConstants.SEVERITY.INFO)
public class HypervisorRefreshStartedEvent extends AbstractJobEvent {

    public HypervisorRefreshStartedEvent(Job job) {
        // The job must be non-null, because its id goes into the job info and its name into the
        // description.
        setJobInfo(EventJobInfo.create(job.getId()));
        setL7Title("event.common.refresh.started.title");
        setL7Description("event.common.refresh.started.text", job.getName());
    }
}
