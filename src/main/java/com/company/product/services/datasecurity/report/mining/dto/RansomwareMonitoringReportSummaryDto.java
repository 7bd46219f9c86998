package com.company.product.services.datasecurity.report.mining.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Per-status scan counts. Each count is 0 when no rows of that status matched.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class RansomwareMonitoringReportSummaryDto {
    /** scannedCount of ransomware report */
    private int scannedCount;
    /** infectedCount of ransomware report */
    private int infectedCount;
    /** noThreatDetectedCount of ransomware report */
    private int noThreatDetectedCount;
    /** cleanCount of ransomware report */
    private int cleanCount;

}
