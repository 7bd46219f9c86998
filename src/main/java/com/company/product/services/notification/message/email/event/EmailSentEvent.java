package com.company.product.services.notification.message.email.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(uuid = "B6FF95D437C4C2664DF09CAB61194D82",
        id = "email.sent",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class EmailSentEvent extends AbstractEvent {

    public EmailSentEvent(String recipients, String subject) {
        setL7Title("event.email.sent.title");
        setL7Description("event.email.sent.text", subject, recipients);
    }
}
