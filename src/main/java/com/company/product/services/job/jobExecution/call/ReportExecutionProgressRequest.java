package com.company.product.services.job.jobExecution.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import java.util.Map;
import java.util.Set;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReportExecutionProgressRequest {

    private JobExecution jobExecution;

    private Integer plannedJobObjects;

    private Long dataTransferred;

    private Long dataTransferredUncompressed;

    private Map<JobExecutionStep.STATE, Integer> states;

    private Integer progress;

    private Set<Long> usedSourceTransporters;

    private Set<Long> usedTargetTransporters;
}
