package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Jobs exceed the licensed units of the given type and cannot run.
 */
@EventObject(uuid = "D3205A8B2C7A462EDB4CBB9F6F01BF2C", id = "license.limit.violation.hard", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LimitViolationHardAlarm extends AbstractEvent {

    /**
     * The event name under which the alarm of each unit type is stored. The alarms of all unit
     * types share the name of this event, so dismissing one name dismisses them all.
     */
    public static final Map<AllocationInfo.UNIT_TYPE, String> LIC6_UNIT_TYPE_TO_EVENT_NAME;

    static {
        String eventName = LimitViolationHardAlarm.class.getAnnotation(EventObject.class).id();
        Map<AllocationInfo.UNIT_TYPE, String> names = new EnumMap<>(AllocationInfo.UNIT_TYPE.class);
        for (AllocationInfo.UNIT_TYPE unitType : AllocationInfo.UNIT_TYPE.values()) {
            names.put(unitType, eventName);
        }
        LIC6_UNIT_TYPE_TO_EVENT_NAME = Collections.unmodifiableMap(names);
    }

    public LimitViolationHardAlarm(List<Job> jobs, AllocationInfo.UNIT_TYPE unitType, String salesEmail) {
        setL7Title("notification.license.limit.violation.hard.title", unitType.name());
        setL7Description("notification.license.limit.violation.hard.text", jobs.stream().map(Job::getName).collect(Collectors.joining(", ")), unitType.name(), salesEmail);
    }
}
