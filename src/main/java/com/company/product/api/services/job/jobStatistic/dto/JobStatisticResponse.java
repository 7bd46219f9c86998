package com.company.product.api.services.job.jobStatistic.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobStatisticResponse {

    private int issueAlarmCount;
    private Integer totalJob;
    private Boolean runningCount;
    private Boolean failCount;
    private Integer stopCount;
    private Integer successCount;
    private Boolean skippedCount;
}
