package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A progress barrier in the workflow: when the runner reaches it, the job's progress jumps to the
 * configured value, in hundredths of a percent, and the actions after it share the rest.
 */
@Component(SetJobProgress.BEAN_NAME)
@Scope("prototype")
public class SetJobProgress extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "SetJobProgress";

    private int newProgress;

    /**
     * Takes the new progress as an Integer.
     */
    @Override
    public void configure(Object parameters) {
        this.newProgress = (Integer) parameters;
    }

    public int getNewProgress() {
        return newProgress;
    }

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        return RunJobActionResponse.succeeded();
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        return RunJobActionResponse.succeeded();
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 0;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 0;
    }
}
