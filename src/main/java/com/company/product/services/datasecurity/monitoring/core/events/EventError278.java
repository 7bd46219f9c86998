/*
 * Error event 278, which is persisted and supports error and warning severities. It is built from
 * the base item constructor and its localized text names the item and adds a caller-supplied
 * reason.
 */
package com.company.product.services.datasecurity.monitoring.core.events;

import com.company.product.services.datasecurity.interfaces.ItemMonitorable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Event 278, carrying a reason in its description
 */
@EventObject(uuid = "504527F4169111EBADC10242AC120002",
        id = "error278",
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError278 extends AbstractMonitoringEvent {
    public EventError278(ItemMonitorable itemMonitorable, long rParam, String reason) {
        super(itemMonitorable);
        this.setL7Title("notification.error278.title", itemMonitorable.getName());
        // The reason goes in as the second description argument, after the name, exactly as the
        // caller passes it.
        this.setL7Description("notification.error278.text", itemMonitorable.getName(), reason);
    }
}
