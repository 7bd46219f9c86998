package com.company.product.services.job.jobExecution.call;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.jobExecution.model.JobExecution;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FinishJobExecutionRequest {

    public enum STATE {
        
    }

    private JobExecution jobExecution;

    private JobExecution.STATE state;

    private BasicAccountInfo stoppedByInfo;
}
