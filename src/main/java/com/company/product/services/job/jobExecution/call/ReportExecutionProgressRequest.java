package com.company.product.services.job.jobExecution.call;

import com.company.product.services.job.jobExecution.model.JobExecution;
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
}
