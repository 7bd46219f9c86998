/*
 * Per-job-object action that applies savepoint retention to the targets of a vCloud backup or
 * replication job. run checks the job type, skips when the run is stopped or the source object is
 * a child, then hands off to applyPolicy. applyPolicy reattaches the source object and job,
 * rejects any retention mode other than RULESET, and for the parent and each of its children that
 * has a target VID builds a request from the job's keep counts inside a read closure and passes it
 * to SavepointService. Errors inside applyPolicy are logged and swallowed, so run still reports
 * success.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.ApplySavepointPolicyRequest;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ApplySavepointPolicyToTargetObject.BEAN_NAME)
@Scope("prototype")
public class ApplySavepointPolicyToTargetObject extends AbstractJobObjectAction implements SupportsMainJoRun {
    public static final String BEAN_NAME = "VcloudApplySavepointPolicyToTargetObject";
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private JobService jobService;
    /**
     * Job types handed to assertSupportedJob in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            // A stopped run skips before any object or option is read.
            if (isStopped()) {
                alerter.l7info("services.jobrunner.jo.action.vm.sp.check.skip.stop");
                return RunJobObjectActionResponse.skipped();
            }

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // Children are handled when their parent's applyPolicy collects them, so a child's own
            // run is skipped.
            if (sourceObject instanceof ChildJobObject) {
                return RunJobObjectActionResponse.skipped();
            }

            // applyPolicy catches every throwable itself, so reaching the next line means
            // succeeded even when no policy was applied.
            applyPolicy(request);

            return RunJobObjectActionResponse.succeeded();

        } catch (Exception e) {
            // Only exceptions raised before applyPolicy can reach this catch.
            return RunJobObjectActionResponse.failed(e);
        }
    }

    private void applyPolicy(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();

            // Both the source object and the job are reattached through gr before their data is
            // read.
            final SourceObject parentSourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            final Job job = gr.reattach(jobObjectRunContext.getJob());

            JobOptions jobOptions = job.getJobOptions();
            JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode = jobOptions.getSavepointRetentionMode();

            // A null mode is accepted as well as RULESET; any other mode throws, the catch below
            // only logs it, and no policy is applied.
            if (savepointRetentionMode != null && !JobOptions.SAVEPOINT_RETENTION_MODE.RULESET.equals(savepointRetentionMode)) {
                throw new FeatureNotSupportedException(Lang.get("services.jobrunner.jo.action.sp.retention.not.supported", savepointRetentionMode));
            }

            //collect parent and children jobObject source objects into a separate list
            List<SourceObject> sourceObjects = new ArrayList<>();

            sourceObjects.addAll(jobService.getChildrenFromParentSourceObject(parentSourceObject));
            // The parent is added after its children, so the children's policies are applied
            // first.
            sourceObjects.add(parentSourceObject);

            //then apply savepoint policies
            for (final SourceObject sourceObject : sourceObjects) {
                // Objects without a target VID are passed over.
                if (sourceObject.getTargetVid() != null) {
                    ApplySavepointPolicyRequest applyRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            // Options are read from a job reattached inside this read closure;
                            // only the target VID comes from the loop's source object.
                            Job localJob = gr.reattach(job);
                            JobOptions localJobOptions = localJob.getJobOptions();

                            return (T) new ApplySavepointPolicyRequest()
                                    .setMaxSavepointCount(localJobOptions.getMaxSavepointCount())
                                    .setKeepDayCount(localJobOptions.getKeepDayCount())
                                    .setKeepMonthCount(localJobOptions.getKeepMonthCount())
                                    .setKeepWeekCount(localJobOptions.getKeepWeekCount())
                                    .setKeepYearCount(localJobOptions.getKeepYearCount())
                                    .setKeepImmutableSavepointCount(localJobOptions.getKeepImmutableCount())
                                    .setTargetObjectVid(sourceObject.getTargetVid())
                                    .setTargetTimezoneId(localJob.resolveTimezone());
                        }
                    });
                    // The policy is applied after the read closure has returned the finished
                    // request.
                    savepointService.applySavepointPolicy(applyRequest);
                }
            }


            // Reported once after the loop, even when no object had a target VID.
            request.getJobObjectRunListener().reportChangeApplied(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION);
        } catch (Throwable t) {
            // Any throwable, including the unsupported retention mode, is only logged; run never
            // sees it.
            alerter.error(t);

            //ignored
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 1;
    }

    /**
     * Start and finish both map to APPLY_RETENTION_POLICY, whatever the run counter or job type.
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
