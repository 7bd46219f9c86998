package com.company.product.services.event.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class EventJobInfo {

    private Long jobId;

    private DeferredAlarmDelivery.Token deferredAlarmDelivery;
}
