package com.company.product.services.job.management.core.call;

import com.company.product.services.job.jobExecution.model.JobExecution;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RunJobRequest {

    private JobExecution.RUN_TYPE runType;

    private String[] sourceVids;
}
