package com.company.product.api.services.job.jobStatistic.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Answer to a request to job statistic.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobStatisticResponse {

    private int issueAlarmCount;
    private Integer totalJob;
    private Integer runningCount;
    private Integer failCount;
    private Integer stopCount;
    private Integer successCount;
    private Integer skippedCount;
}
