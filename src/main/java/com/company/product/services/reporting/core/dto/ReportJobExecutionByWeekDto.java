package com.company.product.services.reporting.core.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One week of the calendar view: the column titles of the seven days and one line per item, keyed
 * by the item's source vid.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportJobExecutionByWeekDto {
    private String itemColumnName;
    private List<String> daysInWeek;
    private Map<String, ReportJobExecutionItemLineDto> sourceVidItemLineMap;
}
