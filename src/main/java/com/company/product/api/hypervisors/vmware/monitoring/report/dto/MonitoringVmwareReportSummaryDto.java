package com.company.product.api.hypervisors.vmware.monitoring.report.dto;

import com.company.product.api.services.datasecurity.report.dto.MonitoringReportSummaryDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The figures of a VMware monitoring report; those of its type are set, the others are null.
 * Capacity is in bytes.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringVmwareReportSummaryDto extends MonitoringReportSummaryDto {

    private Double vcCount;
    private Double dcCount;
    private Double clusterCount;
    private Double hostCount;
    private Double vmCount;
    private Double datastoreCount;
    private Double datastoreCapacity;
    private Double datastoreVmCount;
    private Double protectedVmCount;
    private Double unprotectedVmCount;
}
