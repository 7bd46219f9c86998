package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The report with how many items there are and how many of them are protected.
 */
@Getter
@AllArgsConstructor
public class CreateProtectionCoverageReportResponse {
    private final GeneratedReport report;
    private final int totalItemAmount;
    private final int protectedItemAmount;
}
