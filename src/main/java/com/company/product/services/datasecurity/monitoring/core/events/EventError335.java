/*
 * Error event 335 reports on a whole kind of inventory object rather than on one item. It uses the
 * no-argument base constructor, so its parameters and related vids stay null. The kind chosen by
 * the caller fills in its description.
 */
package com.company.product.services.datasecurity.monitoring.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Event 335, raised for a kind of inventory object
 */
@EventObject(uuid = "1D6C23C4589411EBAE930242AC130002",
        id = EventError335.NAME,
        isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError335 extends AbstractMonitoringEvent {
    // This constant also serves as the annotation id, so the event id and this name stay in step.
    public static final String NAME = "error335";

    public static enum NAME_TYPE {
        VMS("VMs"),
        HOSTS("hosts"),
        DATASTORES("datastores");

        String value;

        NAME_TYPE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

    }

    public EventError335(EventError335.NAME_TYPE nameType) {
        this.setL7Title("notification.error335.title");
        this.setL7Description("notification.error335.text", nameType.toString());
    }
}
