package com.company.product.services.job.executionStep.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReportStepProgressRequest {

    private JobExecutionStep jobExecutionStep;

    private JobExecutionStep.STATE state;

    private Integer progress;

    private DateTime started;

    private Integer runCount;
}
