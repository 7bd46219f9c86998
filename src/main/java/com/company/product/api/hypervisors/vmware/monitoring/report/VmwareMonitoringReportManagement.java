package com.company.product.api.hypervisors.vmware.monitoring.report;

public interface VmwareMonitoringReportManagement {
}
