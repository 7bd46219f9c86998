package com.company.product.services.job.run.processing.action.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Collection;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base for job-level actions: holds the activity type the action runs for and offers the shared
 * job checks. Actions that keep nothing to stop or configure inherit the no-op handlers.
 */
public abstract class AbstractJobAction implements JobAction {

    protected EventConstants.ACTIVITY activity;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    protected JobService jobService;

    /**
     * No-op by default; parameters are ignored unless a subclass overrides this.
     */
    @Override
    public void configure(Object parameters) {
    }

    @Override
    public void setActivityType(EventConstants.ACTIVITY activity) {
        this.activity = activity;
    }

    @Override
    public EventConstants.ACTIVITY getActivityType() {
        return activity;
    }

    @Override
    public void post(JobRunContext jobRunContext, CommonConstants.JOB_MESSAGE message) {
        alerter.l7info(Options.prefixedBy(jobRunContext.getJob()), "services.jobrunner.job.action.message.received", message,
                getClass().getSimpleName());
    }

    /**
     * No-op by default: an action that polls the run context sees the stop there.
     */
    @Override
    public void stop(JobRunTask.STOP_TYPE stopType, Collection<String> stoppedSourceVids) {
    }

    protected void assertSupportedJob(Job job, Set<Job.TYPE> supportedJobType) throws JobRunnerException {
        if (!supportedJobType.contains(job.getType())) {
            throw new JobRunnerException(Lang.get("services.jobrunner.job.action.job.not.supported"));
        }
    }
}
