package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.Getter;

/**
 * The lines of a CSV report, the header line first.
 */
@Getter
public class ReportCsvSourceDataDto implements SourceDataDto {

    private final List<String[]> rows;

    public ReportCsvSourceDataDto(List<String[]> rows) {
        this.rows = rows;
    }
}
