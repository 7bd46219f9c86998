/*
 * Runs a configured local command line before the job (run) and after it (postRun), each only when
 * its execution mode is ALWAYS and the licence allows pre/post actions. Both entry points read
 * their options from the job after passing it through gr.reattach, and both hand off to
 * runExecutable. runExecutable builds a RunLocalProcessRequest, calls the local executable service
 * and turns its outcome into a RunJobActionResponse. The weight methods report 2 when the matching
 * script is set to ALWAYS and 0 otherwise. The logical-step methods tag the two phases as pre-job
 * and post-job scripts.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.script.LocalExecutableRunService;
import com.company.product.services.job.run.processing.service.script.call.RunLocalProcessRequest;
import com.company.product.services.job.run.processing.service.script.call.RunLocalProcessResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.licensing.core.LicensingService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Prototype scope makes Spring create a new instance each time this bean is looked up by
 * BEAN_NAME.
 */
@Component(RunLocalExecutable.BEAN_NAME)
@Scope("prototype")
public class RunLocalExecutable extends AbstractJobAction
        implements SupportsMainRun, SupportsPostRun {
    public static final String BEAN_NAME = "RunLocalExecutable";

    @Autowired private LicensingService licensingService;
    @Autowired private LocalExecutableRunService localExecutableRunService;

    /**
     * With noRollbackFor Throwable, an exception leaving this read-only transaction does not mark
     * it for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override public RunJobActionResponse run(RunJobActionRequest request)
    {
        final JobRunContext jobRunContext = request.getContext();

        final Job job = gr.reattach(jobRunContext.getJob());
        final JobOptions options = job.getJobOptions();

        final JobOptions.SCRIPT_EXECUTION_MODE executionMode = options.getPreScriptExecutionMode();
        // Any mode other than ALWAYS skips the script, and a null mode does too because the test
        // is an identity check.
        if (executionMode != JobOptions.SCRIPT_EXECUTION_MODE.ALWAYS) {
            return RunJobActionResponse.skipped();
        }

        // Without the licence the script is skipped with a warning rather than failing the job.
        if (!this.licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_PRE_POST_ACTIONS, false)) {
            alerter.l7warn("services.jobrunner.job.action.executable.pre.no.license");
            return RunJobActionResponse.skipped();
        }

        // The final true marks this as the pre-job script.
        return runExecutable(job, jobRunContext.getAccountInfo(),
                options.getPreScriptBehavior(), options.getPreScriptErrorMode(), options.getPreScriptExecutionPath(),
                true);
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override public RunJobActionResponse postRun(RunJobActionRequest request)
    {
        final JobRunContext jobRunContext = request.getContext();

        final Job job = gr.reattach(jobRunContext.getJob());
        final JobOptions options = job.getJobOptions();

        // This mirrors run but reads the post-script options.
        final JobOptions.SCRIPT_EXECUTION_MODE executionMode = options.getPostScriptExecutionMode();
        if (executionMode != JobOptions.SCRIPT_EXECUTION_MODE.ALWAYS) {
            return RunJobActionResponse.skipped();
        }

        if (!this.licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_PRE_POST_ACTIONS, false)) {
            alerter.l7warn("services.jobrunner.job.action.executable.post.no.license");
            return RunJobActionResponse.skipped();
        }

        // The final false marks this as the post-job script.
        return runExecutable(job, jobRunContext.getAccountInfo(),
                options.getPostScriptBehavior(), options.getPostScriptErrorMode(), options.getPostScriptExecutionPath(),
                false);
    }

    /**
     * Only SCRIPT_ERROR_MODE.FAIL sets failOnError, and only SCRIPT_BEHAVIOR.PROCEED sets async;
     * any other value, null included, gives false for each.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private RunJobActionResponse runExecutable(Job job, BasicAccountInfo accountInfo,
            JobOptions.SCRIPT_BEHAVIOR scriptBehavior, JobOptions.SCRIPT_ERROR_MODE scriptErrorMode, String commandLine,
            boolean isPre)
    {
        try {
            final RunLocalProcessRequest runRequest = (RunLocalProcessRequest) new RunLocalProcessRequest()
                    .setCommandLine(commandLine)
                    .setJob(job)
                    .setAccountInfo(accountInfo)
                    .setFailOnError(scriptErrorMode == JobOptions.SCRIPT_ERROR_MODE.FAIL)
                    .setIsPreJob(isPre)
                    .setAsync(scriptBehavior == JobOptions.SCRIPT_BEHAVIOR.PROCEED);
            final RunLocalProcessResponse runResponse = this.localExecutableRunService.run(runRequest);
            // A reported failure becomes failedCritically under FAIL mode and failedAndContinue
            // under any other mode; with mode null, for example, the job continues.
            if (runResponse.isFailed()) {
                return scriptErrorMode == JobOptions.SCRIPT_ERROR_MODE.FAIL
                        ? RunJobActionResponse.failedCritically(runResponse.getReason())
                        : RunJobActionResponse.failedAndContinue(runResponse.getReason());
            }
        } catch (Throwable t) {
            this.alerter.error(t);
            return RunJobActionResponse.failedCritically(t);
        }
        // This is reached only when the service reported no failure.
        return RunJobActionResponse.succeeded();
    }

    /* ----- Main run action ----- */

    @Override public int getRunWeight(JobRunContext jobRunContext) {
        final Job job = gr.reattach(jobRunContext.getJob());
        // This weight uses the same ALWAYS test as run but does no licence check, so the weight
        // can be 2 while run still skips.
        final boolean willRun = job.getJobOptions().getPreScriptExecutionMode() == JobOptions.SCRIPT_EXECUTION_MODE.ALWAYS;
        return willRun ? 2 : 0;
    }

    @Override public JobProcessLogicalStep.STEP getMainJobProcessLogicalStep() {
        // The main-run phase of this action is reported as the pre-job script step.
        return JobProcessLogicalStep.STEP.RUN_PRE_JOB_SCRIPTS;
    }

    /* ----- Post run action ----- */

    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public int getPostRunWeight(JobRunContext jobRunContext) {
        final Job job = gr.reattach(jobRunContext.getJob());
        // This uses the same ALWAYS test as postRun, on the post-script mode.
        final boolean willRun = job.getJobOptions().getPostScriptExecutionMode() == JobOptions.SCRIPT_EXECUTION_MODE.ALWAYS;
        return willRun ? 2 : 0;
    }

    @Override
    public JobProcessLogicalStep.STEP getPostJobProcessLogicalStep() {
        return JobProcessLogicalStep.STEP.RUN_POST_JOB_SCRIPTS;
    }

}
