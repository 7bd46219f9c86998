package com.company.product.api.services.datasecurity.alert.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A rule of an alert template: the metric, how it is compared (condition), and the value and unit
 * it is compared with. Metric, condition and unit are the names of their constants.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AlertRuleDto {

    private Long id;
    private String metric;
    private String condition;
    private Double conditionVal;
    private String metricUnit;
}
