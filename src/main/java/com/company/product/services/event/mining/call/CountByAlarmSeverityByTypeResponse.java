package com.company.product.services.event.mining.call;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * How many undismissed alarms there are by severity, for each item (by id) of a type.
 */
@Getter
@RequiredArgsConstructor
public class CountByAlarmSeverityByTypeResponse {

    private final Map<Long, CountHolder> stats;
}
