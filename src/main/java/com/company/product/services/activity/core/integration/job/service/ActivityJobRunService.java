package com.company.product.services.activity.core.integration.job.service;

import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityServiceException;
import com.company.product.services.activity.core.integration.job.model.ActivityJobRun;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.QueueJobRunRequest;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Activities that are job runs: starting one runs its job again as that run did, stopping one stops
 * the job.
 */
@Service
public class ActivityJobRunService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Lazy
    private JobExecutionService jobExecutionService;

    /**
     * Null when the activity is not a job run.
     */
    public ActivityJobRun getByActivityId(Long activityId) throws ActivityServiceException {
        try {
            return gr.getSingleByAttribute(ActivityJobRun.class, Restriction.withAlias("activity"), "activity.id", activityId);
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public void start(Long activityId) throws ActivityServiceException {
        try {
            Job job = jobOf(activityId);
            if (job != null && !jobExecutionService.isRunningNow(job)) {
                JobExecution run = gr.get(JobExecution.class, getByActivityId(activityId).getJobExecutionId());
                JobRunTask.RUN_TYPE runType = run == null || run.getRunType() == null ? JobRunTask.RUN_TYPE.ALL
                        : JobRunTask.RUN_TYPE.valueOf(run.getRunType().name());
                BasicAccountInfo accountInfo = BasicAccountInfo.createCurrent();
                jobExecutionService.queueJobRun(new QueueJobRunRequest(job, accountInfo, accountInfo, null, false, runType,
                        null, null, null, null, null, null, null, null, null, null, false));
            }
        } catch (ActivityServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ActivityServiceException(t);
        }
    }

    public void stop(Long activityId, ActivityConstants.STOP_REASON reason, I18nKey reasonDescription) throws ActivityServiceException {
        Job job = jobOf(activityId);
        if (job != null) {
            jobExecutionService.stopJob(job, JobRunTask.STOP_TYPE.ALL, null,
                    reason == ActivityConstants.STOP_REASON.SWITCH ? JobRunTask.STOP_REASON.SWITCH : JobRunTask.STOP_REASON.MANUAL, reasonDescription);
        }
    }

    private Job jobOf(Long activityId) throws ActivityServiceException {
        ActivityJobRun jobRun = getByActivityId(activityId);
        JobExecution run = jobRun == null || jobRun.getJobExecutionId() == null ? null : gr.get(JobExecution.class, jobRun.getJobExecutionId());
        return run == null ? null : run.getJob();
    }
}
