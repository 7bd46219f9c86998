package com.company.product.services.datasecurity.report.core.call;

import com.company.product.api.services.datasecurity.report.dto.MonitoringReportDto;

import java.util.List;

import lombok.Getter;

/**
 * A page of monitoring reports, with the count of all that match.
 */
@Getter
public class MonitoringReportsResponse {

    private final List<MonitoringReportDto> items;
    private final int total;

    public MonitoringReportsResponse(List<MonitoringReportDto> items, int total) {
        this.items = items;
        this.total = total;
    }
}
