/*
 * Supplies no extra steps for any job type: per-source logical steps come back as null, while the
 * pre-job and post-job process step lists come back empty.
 */
package com.company.product.services.job.executionStep.integration;

import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link JobExecutionStepIntegration}.
 */
@Service
public class DefaultJobExecutionStepIntegration implements JobExecutionStepIntegration {

    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, String sourceVid) {
        // Null rather than an empty list, so callers must null-check before iterating.
        return null;
    }

    @Override
    public List<JobProcessLogicalStep.STEP> getPreJobProcessLogicalSteps(Job.TYPE type) {
        // Collections.emptyList() is immutable, so callers cannot add steps to this result.
        return Collections.emptyList();
    }

    @Override
    public List<JobProcessLogicalStep.STEP> getPostJobProcessLogicalSteps(Job.TYPE type) {
        return Collections.emptyList();
    }
}
