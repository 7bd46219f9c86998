package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

import lombok.Getter;

@Getter
public class CreateReportResponse {

    private final GeneratedReport report;

    public CreateReportResponse(GeneratedReport report) {
        this.report = report;
    }
}
