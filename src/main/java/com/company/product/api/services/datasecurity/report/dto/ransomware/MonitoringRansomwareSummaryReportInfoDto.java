package com.company.product.api.services.datasecurity.report.dto.ransomware;

public class MonitoringRansomwareSummaryReportInfoDto {
}
