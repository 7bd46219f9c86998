package com.company.product.hypervisors.hyperv.job.run.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * An activity on a source VM failed for the given reason, e.g. installing the indexing agent.
 */
@EventObject(uuid = "07C9727D10A9BA6A481646162F2275E0", id = "error111", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError111 extends AbstractEvent {

    public EventError111(String activityName, String sourceItemName, String reason) {
        setL7Title("notification.error111.title", activityName);
        setL7Description("notification.error111.text", activityName, sourceItemName, reason);
    }
}
