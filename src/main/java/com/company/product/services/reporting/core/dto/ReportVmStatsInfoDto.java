/*
 * Chained-setter holder for one VM's report statistics: run and success counts, plus the last
 * recovery point and detected threats kept as strings.
 */
package com.company.product.services.reporting.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * VM stats information DTO for report processing.
 *
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportVmStatsInfoDto {

    private String name;
    private int runCount;
    private int successCount;
    private String lastRecoverPoint;
    private String detectedThreats;



}
