package com.company.product.services.job.run.jobRunner.call;

import com.company.product.services.job.jobExecution.model.JobExecution;

import org.joda.time.DateTime;

/**
 * Starts the run of one job execution. A null deadline means the run has no time limit.
 */
public class StartJobExecutionRequest {
    private JobExecution jobExecution;
    private Long initiatedByUserId;
    private DateTime deadline;
    private Long jobScheduleId;
    private boolean scheduled;

    public JobExecution getJobExecution() {
        return jobExecution;
    }

    public StartJobExecutionRequest setJobExecution(JobExecution jobExecution) {
        this.jobExecution = jobExecution;
        return this;
    }

    public Long getInitiatedByUserId() {
        return initiatedByUserId;
    }

    public StartJobExecutionRequest setInitiatedByUserId(Long initiatedByUserId) {
        this.initiatedByUserId = initiatedByUserId;
        return this;
    }

    public DateTime getDeadline() {
        return deadline;
    }

    public StartJobExecutionRequest setDeadline(DateTime deadline) {
        this.deadline = deadline;
        return this;
    }

    public Long getJobScheduleId() {
        return jobScheduleId;
    }

    public StartJobExecutionRequest setJobScheduleId(Long jobScheduleId) {
        this.jobScheduleId = jobScheduleId;
        return this;
    }

    public boolean getScheduled() {
        return scheduled;
    }

    public StartJobExecutionRequest setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
        return this;
    }
}
