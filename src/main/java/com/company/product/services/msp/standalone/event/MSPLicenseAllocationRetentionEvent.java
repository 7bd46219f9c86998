/*
 * Unique, persistent notification event, id mt924, whose title and description are both filled
 * with the given remaining-time text. It supports info, error and warning severities.
 */
package com.company.product.services.msp.standalone.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "A9EEE6917A85474997A1BBB93138BECA", id = "mt924", isTransient = false, unique = true, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class MSPLicenseAllocationRetentionEvent extends AbstractEvent {

    public MSPLicenseAllocationRetentionEvent(String remainingTime) {
        setL7Title("notification.mt924.title", remainingTime);
        setL7Description("notification.mt924.description", remainingTime);
    }

}
