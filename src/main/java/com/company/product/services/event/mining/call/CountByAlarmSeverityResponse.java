package com.company.product.services.event.mining.call;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * How many undismissed alarms there are by severity.
 */
@Getter
@RequiredArgsConstructor
public class CountByAlarmSeverityResponse {

    private final CountHolder stats;
}
