package com.company.product.services.notification.message.email.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "CBA2512DBCE3B60888197A553F62E70B",
        id = "email.cannot.be.sent",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EmailCannotBeSentEvent extends AbstractEvent {

    public EmailCannotBeSentEvent(Throwable cause) {
        setL7Title("event.email.cannot.be.sent.title");
        setL7Description("event.email.cannot.be.sent.text", getReason(cause));
    }
}
