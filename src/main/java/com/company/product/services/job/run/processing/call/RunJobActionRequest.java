package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunListener;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;

import java.util.Map;

/**
 * Input of a job-level action: the run context of the job, the registered job object strategies
 * keyed by job type and hypervisor type, and the listener that reports the job's progress.
 */
public class RunJobActionRequest {
    private JobRunContext context;
    private Map<String, JobObjectRunStrategy> jobObjectStrategyMap;
    private JobRunListener jobRunListener;

    public JobRunContext getContext() {
        return context;
    }

    public RunJobActionRequest setContext(JobRunContext context) {
        this.context = context;
        return this;
    }

    public Map<String, JobObjectRunStrategy> getJobObjectStrategyMap() {
        return jobObjectStrategyMap;
    }

    public RunJobActionRequest setJobObjectStrategyMap(Map<String, JobObjectRunStrategy> jobObjectStrategyMap) {
        this.jobObjectStrategyMap = jobObjectStrategyMap;
        return this;
    }

    public JobRunListener getJobRunListener() {
        return jobRunListener;
    }

    public RunJobActionRequest setJobRunListener(JobRunListener jobRunListener) {
        this.jobRunListener = jobRunListener;
        return this;
    }
}
