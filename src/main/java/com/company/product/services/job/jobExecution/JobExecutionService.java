package com.company.product.services.job.jobExecution;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobExecutionService {

    private Integer runningCount;
}
