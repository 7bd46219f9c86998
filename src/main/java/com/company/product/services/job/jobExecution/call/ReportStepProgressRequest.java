/*
 * Chainable Lombok data holder reporting an execution step's state, start time, progress and run
 * count.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.job.jobExecution.model.JobProcessExecutionStep;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data @Accessors(chain = true)

public class ReportStepProgressRequest {

    private JobProcessExecutionStep jobExecutionStep;

    private JobProcessExecutionStep.STATE state;

    private DateTime started;

    private Integer progress;

    /**
     * Primitive, so it defaults to 0 when unset, unlike the nullable progress.
     */
    private int runCount;

}
