package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

/**
 * The shared transporter select-and-lock action of a hypervisor as one step of waiting for a
 * transporter, which weighs 3 in the run of a job object.
 */
public abstract class AbstractWaitForTransporterSelectAndLockTransporters extends AbstractSelectAndLockTransporters {

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 3;
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.WAIT_FOR_TRANSPORTER;
    }
}
