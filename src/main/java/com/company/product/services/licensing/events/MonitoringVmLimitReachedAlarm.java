package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The number of monitored VMs has reached the limit of the licence.
 */
@EventObject(uuid = "C03FD55952130F158F2112A8F2E30942", id = "license.monitoring.vm.limit", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class MonitoringVmLimitReachedAlarm extends AbstractEvent {

    public MonitoringVmLimitReachedAlarm() {
        setL7Title("notification.license.monitoring.vm.limit.title");
        setL7Description("notification.license.monitoring.vm.limit.text");
    }
}
