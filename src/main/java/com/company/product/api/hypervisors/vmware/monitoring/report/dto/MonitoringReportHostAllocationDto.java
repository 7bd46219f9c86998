package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

public class MonitoringReportHostAllocationDto {
}
