package com.company.product.services.job.jobExecution.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobExecutionInfo {

    private Integer totalAvailableJob;

    private Integer runningCount;

    private Integer failCount;

    private Integer stopCount;

    private Integer successCount;

    private Integer skippedCount;

    private Integer succeededCount;

    private Integer failedCount;

    private Integer stoppedCount;
}
