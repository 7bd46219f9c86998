/*
 * Sends a job run report after the job when the job's sendReports option is TRUE. postRun reads
 * the timezone and recipient list inside a gr.read block, then sends the report outside that block
 * through ReportingService. A non-null timezone is the signal to send; otherwise the action is
 * skipped. Errors are logged and reported as failedAndContinue, and the post-run weight is 1 when
 * reports are enabled and 0 otherwise.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.reporting.core.ReportingService;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component(SendJobReport.BEAN_NAME)
@Scope("prototype")
public class SendJobReport extends AbstractJobAction
        implements SupportsPostRun {
    public static final String BEAN_NAME = "SendJobReport";

    @Autowired private ReportingService reportingService;

    @Override public RunJobActionResponse postRun(final RunJobActionRequest request) {
        try {
            final JobRunContext jobRunContext = request.getContext();

            // A two-slot array carries the timezone (slot 0) and the recipients (slot 1) out of
            // the lambda, since a captured local variable cannot be reassigned.
            final String[] params = new String[]{null, null};
            gr.read(() -> {
                final Job job = gr.reattach(jobRunContext.getJob());
                if (willRun(job)) {
                    //noinspection ConstantConditions
                    params[0] = job.resolveTimezone();
                    //noinspection ConstantConditions
                    params[1] = job.getJobOptions().getRecipientList();
                }
            });
            // This skips both when reports are off and when resolveTimezone returned null.
            if (params[0] != null) {
                // The job from the context is passed, not the reattached one, and the zone comes
                // from the current datetime in the resolved timezone.
                reportingService.createAndSendJobRunReport(jobRunContext.getJob(), params[1],
                        DatetimeUtils.getCurrentDatetimeInTz(params[0]).getZone());
                return RunJobActionResponse.succeeded();
            }
            return RunJobActionResponse.skipped();
        } catch (Throwable t) {
            this.alerter.error(t);
            // A failed report is logged but does not stop the job.
            return RunJobActionResponse.failedAndContinue(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override public int getPostRunWeight(final JobRunContext jobRunContext) {
        final Job job = gr.reattach(jobRunContext.getJob());
        return willRun(job) ? 1 : 0;
    }

    private boolean willRun(Job job) {
        // Boolean.TRUE.equals treats a null setting as false.
        return Boolean.TRUE.equals(job.getJobOptions().getSendReports());
    }

    /* ----- Action logical step ----- */

    @Override public JobProcessLogicalStep.STEP getPostJobProcessLogicalStep() {
        return JobProcessLogicalStep.STEP.SEND_JOB_REPORT;
    }

}
