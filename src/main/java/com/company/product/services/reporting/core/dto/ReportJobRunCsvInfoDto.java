package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.Getter;

/**
 * The header line and the rows of a job run CSV report.
 */
@Getter
public class ReportJobRunCsvInfoDto {
    private final String[] headers;
    private final List<String[]> rows;

    public ReportJobRunCsvInfoDto(String[] headers, List<String[]> rows) {
        this.headers = headers;
        this.rows = rows;
    }
}
