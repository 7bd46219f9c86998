package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;

/**
 * Input of a job object action: the run context of the job object and the listener that reports
 * its progress and state.
 */
public class RunJobObjectActionRequest {
    private JobObjectRunContext context;
    private JobObjectRunListener jobObjectRunListener;

    public JobObjectRunContext getContext() {
        return context;
    }

    public RunJobObjectActionRequest setContext(JobObjectRunContext context) {
        this.context = context;
        return this;
    }

    /**
     * The run context of the job that the job object belongs to.
     */
    public JobRunContext getParentContext() {
        return context.getParentContext();
    }

    public JobObjectRunListener getJobObjectRunListener() {
        return jobObjectRunListener;
    }

    public RunJobObjectActionRequest setJobObjectRunListener(JobObjectRunListener jobObjectRunListener) {
        this.jobObjectRunListener = jobObjectRunListener;
        return this;
    }
}
