package com.company.product.services.datasecurity.report.mining.dto;

import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * One row of the ransomware backup table. Chained setters let the DAO build it in a single
 * expression. Any field is null when its column was null, except sourceId.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class RansomwareMonitoringReportDetailDto {
    /**SourceId of ransomware report*/
    private Long sourceId;
    /**SourceName of ransomware report*/
    private String sourceName;
    /**JobName of ransomware report*/
    private String jobName;
    /**ScanStatus of ransomware report*/
    private SavepointRansomwareScan.SCAN_STATUS scanStatus;
    /**SavepointCreatedDate of ransomware report*/
    private DateTime savepointCreatedDate;
    /**DetectionDate of ransomware report*/
    private DateTime detectionDate;

}
