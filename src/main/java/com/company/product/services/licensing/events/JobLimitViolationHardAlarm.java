package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;

/**
 * A job exceeds the licensed units of the given type and cannot run.
 */
@EventObject(uuid = "2DDAB492DDD51831C8BA9B5526A0C43B", id = "license.job.limit.violation.hard", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class JobLimitViolationHardAlarm extends AbstractEvent {

    public JobLimitViolationHardAlarm(Job job, AllocationInfo.UNIT_TYPE unitType) {
        setL7Title("notification.license.job.limit.violation.hard.title", job.getName());
        setL7Description("notification.license.job.limit.violation.hard.text", job.getName(), unitType.name());
    }
}
