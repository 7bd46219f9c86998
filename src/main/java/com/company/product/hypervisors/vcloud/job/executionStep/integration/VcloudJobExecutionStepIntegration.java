/*
 * Gives the job execution step integration the vCloud answers: no logical steps for a source, and
 * no job process steps before or after a job of any type.
 */
package com.company.product.hypervisors.vcloud.job.executionStep.integration;

import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.Job;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class VcloudJobExecutionStepIntegration implements JobExecutionStepIntegration {
    @Override
    public List<LogicalStep.STEP> getLogicalSteps(Job.TYPE type, String sourceVid) {
        // Yields null rather than a list, whatever the job type or source VID, while the two
        // methods below yield an empty list.
        return null;
    }

    @Override
    public List<JobProcessLogicalStep.STEP> getPreJobProcessLogicalSteps(Job.TYPE type) {
        // Collections.emptyList returns a shared immutable list, so callers cannot add steps to
        // it.
        return Collections.emptyList();
    }

    @Override
    public List<JobProcessLogicalStep.STEP> getPostJobProcessLogicalSteps(Job.TYPE type) {
        return Collections.emptyList();
    }
}
