package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The calendar view of a job history report: one table per week, oldest week first.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportCalendarViewDto {
    private String title;
    private List<ReportJobExecutionByWeekDto> jobExecutionByWeeks;
}
