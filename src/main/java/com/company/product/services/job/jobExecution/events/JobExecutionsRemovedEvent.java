package com.company.product.services.job.jobExecution.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import java.util.List;

@EventObject(uuid = "14B053B521108D7EAB782C1CEB5F23C2", id = "je.removed", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class JobExecutionsRemovedEvent extends AbstractEvent {

    private final List<Long> jobExecutionIds;

    public JobExecutionsRemovedEvent(List<Long> jobExecutionIds) {
        this.jobExecutionIds = jobExecutionIds;
        setL7Title("event.je.removed.title");
        setL7Description("event.je.removed.text", jobExecutionIds.size());
    }

    public List<Long> getJobExecutionIds() {
        return jobExecutionIds;
    }
}
