package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for the job object actions of tape jobs, which run the job objects in the order the
 * cartridges are read.
 */
public abstract class AbstractJobObjectTapeAction extends AbstractJobObjectAction {

    @Autowired
    protected JobExecutionStepService jobExecutionStepService;

    /**
     * The cartridge execution order the job-level tape actions put in the job's run context.
     */
    protected TapeCartridgeExecutionOrderState getJobTapeActionState(JobRunContext jobRunContext) {
        return jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
    }
}
