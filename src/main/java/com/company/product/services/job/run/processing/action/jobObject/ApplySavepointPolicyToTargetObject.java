/*
 * Runs a savepoint retention step for a single job object in backup, replication and file-level
 * jobs. run checks the job type and the stop flag, then calls applyPolicy, which validates the
 * retention mode and decides whether backup retention is skipped. It then builds an
 * ApplySavepointPolicyRequest from the job options and hands it to SavepointService. Errors inside
 * applyPolicy are logged and not rethrown, so run still returns succeeded once it reaches that
 * call.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.ApplySavepointPolicyRequest;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance on each lookup instead of sharing one.
 */
@Scope("prototype")
@Component(ApplySavepointPolicyToTargetObject.BEAN_NAME)
public class ApplySavepointPolicyToTargetObject extends AbstractJobObjectAction implements SupportsMainJoRun {
    public static final String BEAN_NAME = "ApplySavepointPolicyToTargetObject";

    @Autowired
    private SavepointService savepointService;

    /**
     * Passed to assertSupportedJob in run; any other job type throws there and run turns that into
     * a failed response.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION,
            Job.TYPE.FILE_LEVEL);

    /**
     * Outcome order: a job type outside SUPPORTED_JOB_TYPE gives failed, a stopped action gives
     * skipped, and anything else gives succeeded.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            if (isStopped()) {
                alerter.l7info("services.jobrunner.jo.action.vm.sp.check.skip.stop");
                return RunJobObjectActionResponse.skipped();
            }
            applyPolicy(request);
            return RunJobObjectActionResponse.succeeded();
        } catch (Exception e) {
            return RunJobObjectActionResponse.failed(e);
        }

    }

    /**
     * Ends early without reporting a change when a backup job skips retention; a rejected mode or
     * any other throwable is also logged here instead of propagating.
     */
    private void applyPolicy(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            SourceObject sourceObject = (gr.reattach(jobObjectRunContext.getSourceObject()));
            Job job = (gr.reattach(jobObjectRunContext.getJob()));
            JobOptions jobOptions = job.getJobOptions();
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();

            JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode = jobOptions.getSavepointRetentionMode();

            // A null mode is treated the same as RULESET; every other mode throws, and the catch
            // below only logs it.
            if (savepointRetentionMode != null &&
                    !JobOptions.SAVEPOINT_RETENTION_MODE.RULESET.equals(savepointRetentionMode)) {
                throw new FeatureNotSupportedException(Lang.get("services.jobrunner.jo.action.sp.retention.not.supported", savepointRetentionMode));
            }

            // Only backup jobs can skip here, so replication and file-level jobs always go on to
            // the target check.
            if (Job.TYPE.BACKUP.equals(job.getType())) {
                boolean isManualJobRunWithCustomSavepointRetention = !job.getScheduleRetention() &&
                        jobRunContext.hasCustomRetentionSetting();
                // Example: scheduleRetention false with custom retention gives true and skips;
                // false without custom retention gives false and applies; scheduleRetention true
                // always skips.
                boolean isSkipApplyJobSavepointRetentionPolicy = job.getScheduleRetention() || isManualJobRunWithCustomSavepointRetention;
                if (isSkipApplyJobSavepointRetentionPolicy) {
                    alerter.l7info("services.jobrunner.jo.action.sp.retention.skip");
                    return;
                }
            }

            if (sourceObject.getTargetVid() != null) { // Without a target object there is nothing to apply retention to.
                // The request is built inside the closure passed to gr.readAndReturn, and its
                // result is what gets sent to the service.
                ApplySavepointPolicyRequest applyRequest = gr.readAndReturn(
                        new ExecuteAndReturnClosure() {
                            @Override
                            public <T> T execute() throws Exception {
                                // Job options and timezone are read from the job returned by
                                // gr.reattach inside the closure, not from the outer jobOptions
                                // variable.
                                Job localJob = gr.reattach(job);
                                JobOptions localJobOptions = localJob.getJobOptions();
                                // Every keep count, the max count and the immutable count come
                                // straight from job options, and the target vid comes from the
                                // source object.
                                return (T) (new ApplySavepointPolicyRequest()
                                        .setMaxSavepointCount(localJobOptions.getMaxSavepointCount())
                                        .setKeepDayCount(localJobOptions.getKeepDayCount())
                                        .setKeepMonthCount(localJobOptions.getKeepMonthCount())
                                        .setKeepWeekCount(localJobOptions.getKeepWeekCount())
                                        .setKeepYearCount(localJobOptions.getKeepYearCount())
                                        .setKeepImmutableSavepointCount(localJobOptions.getKeepImmutableCount())
                                        .setTargetObjectVid(sourceObject.getTargetVid())
                                        .setTargetTimezoneId(localJob.resolveTimezone()));
                            }
                        }
                );
                savepointService.applySavepointPolicy(applyRequest);
            }
            // Reached even when the target vid is null, so the change is reported without any
            // policy having been applied.
            request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION);

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Both start and finish return the same step, whatever the run counter or job type.
     */
    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        return LogicalStep.STEP.APPLY_RETENTION_POLICY;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.APPLY_RETENTION_POLICY;
    }
}
