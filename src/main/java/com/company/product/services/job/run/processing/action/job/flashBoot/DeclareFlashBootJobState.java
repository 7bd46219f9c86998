package com.company.product.services.job.run.processing.action.job.flashBoot;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Declares the state of a flash boot run in its context: while VMs that an earlier run booted are
 * running, the run discards them; otherwise it boots the VMs of the job's objects.
 */
@Component(DeclareFlashBootJobState.BEAN_NAME)
@Scope("prototype")
public class DeclareFlashBootJobState extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "DeclareFlashBootJobState";

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            Integer runningVms = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) Integer.valueOf(JobUtils.countFlashBootRunningVm(gr.reattach(jobRunContext.getJob())));
                }
            });
            jobRunContext.addActionState(new FlashBootJobState(runningVms > 0 ? FlashBootJobState.STATE.DISCARDING : FlashBootJobState.STATE.RUNNING));
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
