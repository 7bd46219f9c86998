/*
 * Error event 277, which is persisted and supports error and warning severities. The base
 * constructor fills in the item's id, type and vids, and this class adds localized text that names
 * the item.
 */
package com.company.product.services.datasecurity.monitoring.core.events;

import com.company.product.services.datasecurity.interfaces.ItemMonitorable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Event 277
 */
@EventObject(uuid = "50452538169111EBADC10242AC120002",
        id = "error277",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError277 extends AbstractMonitoringEvent {
    public EventError277(ItemMonitorable itemMonitorable, long rParam) {
        super(itemMonitorable);
        // The title key and the description key each receive the item name as their only argument,
        // so both messages name the same item.
        this.setL7Title("notification.error277.title", itemMonitorable.getName());
        this.setL7Description("notification.error277.text", itemMonitorable.getName());
    }
}
