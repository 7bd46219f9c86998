package com.company.product.services.hypervisor.core.event;

import com.company.product.services.event.core.model.AbstractEvent;

public class HypervisorRefreshCompletedEvent extends AbstractEvent {
}
