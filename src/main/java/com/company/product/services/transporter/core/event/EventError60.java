package com.company.product.services.transporter.core.event;

import com.company.product.services.event.core.model.AbstractEvent;

public class EventError60 extends AbstractEvent {
}
