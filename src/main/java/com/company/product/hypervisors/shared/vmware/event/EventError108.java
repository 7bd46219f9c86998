package com.company.product.hypervisors.shared.vmware.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "B2399296995C4BA4AD0299FDE94F02B3", id = "error108", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError108 extends AbstractEvent {

    public EventError108(String actionName, String vmName) {
        setL7Title("notification.error108.title", actionName);
        setL7Description("notification.error108.text", actionName, vmName);
    }
}
