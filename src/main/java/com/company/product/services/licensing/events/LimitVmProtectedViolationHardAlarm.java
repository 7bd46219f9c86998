package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Jobs exceed the number of protected VMs the licence allows and cannot run.
 */
@EventObject(uuid = "F5162DFA60FA1AC93F63A12300C00C1B", id = "license.limit.vm.protected.violation", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class LimitVmProtectedViolationHardAlarm extends AbstractEvent {

    public LimitVmProtectedViolationHardAlarm(List<Job> jobs) {
        setL7Title("notification.license.limit.vm.protected.violation.title");
        setL7Description("notification.license.limit.vm.protected.violation.text", jobs.stream().map(Job::getName).collect(Collectors.joining(", ")));
    }
}
