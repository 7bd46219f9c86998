package com.company.product.api.services.datasecurity.report.dto.ransomware;

import com.company.product.api.services.datasecurity.report.dto.MonitoringReportSummaryDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MonitoringRansomwareSummaryDto extends MonitoringReportSummaryDto {

    private Integer infectedCount;
    private Integer noThreatDetectedCount;
    private Integer cleanCount;
    private int scannedCount;
}
