package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Stands for a plugin notification that needs no event of its own. Integrations check for it by
 * class and never send it to the alerter.
 */
@EventObject(uuid = "38B649A2DD2D4461AE7C52FA2C4F2DA4", id = "empty", isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.DEBUG, PlatformEventConstants.SEVERITY.INFO})
public class EventEmpty extends AbstractEvent {
}
