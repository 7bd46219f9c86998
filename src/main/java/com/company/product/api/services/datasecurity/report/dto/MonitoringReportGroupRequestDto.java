package com.company.product.api.services.datasecurity.report.dto;

public class MonitoringReportGroupRequestDto {
}
