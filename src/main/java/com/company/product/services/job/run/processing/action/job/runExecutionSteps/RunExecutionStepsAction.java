package com.company.product.services.job.run.processing.action.job.runExecutionSteps;

import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

/**
 * The job action that runs the execution steps, one job object workflow per step, in both the
 * main run and the post run of the job.
 */
public interface RunExecutionStepsAction extends SupportsMainRun, SupportsPostRun {
}
