package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A job or job group report with the status of the last run(s) and how many jobs it covers.
 */
@Getter
@AllArgsConstructor
public class CreateJobReportResponse {
    private final GeneratedReport report;
    private final String lastRunStatus;
    private final int jobCount;
}
