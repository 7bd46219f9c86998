package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After the run, settles the job edits of the configured kinds that the run's objects applied: a
 * savepoint retention change, once applied, is no longer pending on the job. The kinds are given
 * by the strategy through configure.
 */
@Component(ApplyJobEditChanges.BEAN_NAME)
@Scope("prototype")
public class ApplyJobEditChanges extends AbstractJobAction implements SupportsPostRun {

    public static final String BEAN_NAME = "ApplyJobEditChanges";

    private final List<JobRunStatistics.JOB_CHANGE_TYPE> changeTypes = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public void configure(Object parameters) {
        changeTypes.clear();
        changeTypes.addAll((Collection<JobRunStatistics.JOB_CHANGE_TYPE>) parameters);
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Map<JobRunStatistics.JOB_CHANGE_TYPE, Integer> applied = jobRunContext.getJobRunStatistics().getAppliedChanges();
            boolean anyApplied = false;
            for (JobRunStatistics.JOB_CHANGE_TYPE changeType : changeTypes) {
                int count = applied.getOrDefault(changeType, 0);
                if (count > 0) {
                    anyApplied = true;
                    alerter.l7info("services.jobrunner.job.action.edit.changes.applied", changeType, count);
                }
            }
            if (!anyApplied) {
                return RunJobActionResponse.skipped();
            }
            if (applied.getOrDefault(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION, 0) > 0
                    && changeTypes.contains(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION)) {
                Long jobId = jobRunContext.getJob().getId();
                gr.write(() -> gr.save(gr.get(Job.class, jobId).setHasChangedSavepointRetentionSettingSinceLastRun(false)));
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
