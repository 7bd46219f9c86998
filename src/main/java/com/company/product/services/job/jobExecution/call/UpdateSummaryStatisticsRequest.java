package com.company.product.services.job.jobExecution.call;

import com.company.product.services.job.jobExecution.model.JobExecution;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UpdateSummaryStatisticsRequest {

    private JobExecution jobExecution;

    private Long duration;

    private Long speed;
}
