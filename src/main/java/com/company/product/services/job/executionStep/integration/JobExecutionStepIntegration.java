package com.company.product.services.job.executionStep.integration;

import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

/**
 * Integration interface declaring methods to be redefined by implementations
 * in order to manage further steps.
 */
public interface JobExecutionStepIntegration {

    /**
     * Gets the list of logical steps for the given source.
     *
     * @param type:      the job type
     * @param sourceVid: the source VID
     * @return the list of all logical steps
     */
    List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, String sourceVid);

    /**
     * Gets the list of extra job process logical steps that will run before the actual job.
     *
     * @param type: the job type
     * @return the list of extra pre job process logical steps
     */
    List<JobProcessLogicalStep.STEP> getPreJobProcessLogicalSteps(Job.TYPE type);

    /**
     * Gets the list of extra job process logical steps that will run after the actual job.
     *
     * @param type: the job type
     * @return the list of extra post job process logical steps
     */
    List<JobProcessLogicalStep.STEP> getPostJobProcessLogicalSteps(Job.TYPE type);
}
