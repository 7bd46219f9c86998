package com.company.product.services.event.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DeferredAlarmDelivery {

    public enum STATE {
        CLOSED,
        STALE
    }

    private Long tenantId;

    private Long stepId;

    private EventJobInfo frame;

    private Boolean supersedePending;

    private Boolean degraded;

    private Boolean deferDelivery;

    private Boolean dismissRetried;

    private Boolean overflow;
}
