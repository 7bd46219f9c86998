package com.company.product.hypervisors.nas.job.executionStep.integration;

import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class NasJobExecutionStepIntegration implements JobExecutionStepIntegration {


    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, String sourceVid) {
        // Every job type falls to the default branch, so callers get null, not an empty list, for
        // any type.
        switch(type){
            default:
                return null;
        }
    }

    /**
     * No pre- or post-job process steps exist for any type; both hooks return an immutable empty
     * list.
     */
    @Override
    public List<JobProcessLogicalStep.STEP> getPreJobProcessLogicalSteps(Job.TYPE type) {
        return Collections.emptyList();
    }

    @Override
    public List<JobProcessLogicalStep.STEP> getPostJobProcessLogicalSteps(Job.TYPE type) {
        return Collections.emptyList();
    }
}
