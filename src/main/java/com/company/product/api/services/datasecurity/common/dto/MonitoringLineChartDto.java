package com.company.product.api.services.datasecurity.common.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringLineChartDto {

    private List<Double> values;
    private List<Long> value1s;
    private List<DateTime> dateTimes;
    private boolean notEnoughData;
}
