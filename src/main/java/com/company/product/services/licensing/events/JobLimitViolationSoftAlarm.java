package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;

/**
 * A job exceeds the licensed units of the given type.
 */
@EventObject(uuid = "C456100BE37E93F5593868208C793FE6", id = "license.job.limit.violation.soft", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class JobLimitViolationSoftAlarm extends AbstractEvent {

    public JobLimitViolationSoftAlarm(Job job, AllocationInfo.UNIT_TYPE unitType) {
        setL7Title("notification.license.job.limit.violation.soft.title", job.getName());
        setL7Description("notification.license.job.limit.violation.soft.text", job.getName(), unitType.name());
    }
}
