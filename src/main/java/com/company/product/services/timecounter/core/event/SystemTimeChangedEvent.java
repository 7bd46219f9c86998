package com.company.product.services.timecounter.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import org.joda.time.DateTime;

@EventObject(uuid = "969EC99577A0202F9775736EE4B52B8F",
        id = "timecounter.system.time.changed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.INFO})
public class SystemTimeChangedEvent extends AbstractEvent {

    /**
     * The time the clock should show by the time that has passed, and the time it shows.
     */
    public SystemTimeChangedEvent(DateTime expected, DateTime actual) {
        setL7Title("event.timecounter.system.time.changed.title");
        setL7Description("event.timecounter.system.time.changed.text", expected, actual);
    }
}
