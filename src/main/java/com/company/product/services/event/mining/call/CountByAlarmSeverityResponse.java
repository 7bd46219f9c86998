package com.company.product.services.event.mining.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CountByAlarmSeverityResponse {

    private CountHolder stats;
}
