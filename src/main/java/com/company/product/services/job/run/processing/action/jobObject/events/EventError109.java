package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "C9F8B57B80094DE89C3BB83A10D2CA99", id = "error109", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError109 extends AbstractEvent {

    public EventError109(String actionName, String vmName) {
        setL7Title("notification.error109.title", actionName);
        setL7Description("notification.error109.text", actionName, vmName);
    }
}
