/*
 * Chainable Lombok holder read by JobProcessLogicalStepDao.update, where the execution step and
 * logical step pick the row to change.
 */
package com.company.product.services.job.jobExecution.call;

import com.company.product.services.job.jobExecution.model.JobProcessExecutionStep;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data @Accessors(chain = true)
public class UpdateJobProcessLogicalStepRequest {

    private JobProcessExecutionStep jobExecutionStep;

    private JobProcessLogicalStep.STEP logicalStep;

    /**
     * Null fields from here down are omitted from the SET clause and keep their stored values.
     */
    private Integer progress;

    private JobProcessLogicalStep.STATE state;

    private DateTime started;

    private DateTime finished;
}
