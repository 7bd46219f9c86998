package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.transporter.core.TransporterService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Holds the run, before its objects are processed, while transporters wait for deployment or are
 * being deployed, so that the transporter selection sees them; a stop ends the wait.
 */
@Component(WaitForTransporterDeployment.BEAN_NAME)
@Scope("prototype")
public class WaitForTransporterDeployment extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "WaitForTransporterDeployment";

    private static final long POLL_MILLIS = 10_000L;

    @Autowired
    private TransporterService transporterService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext jobRunContext = request.getContext();
        try {
            boolean waited = false;
            while (!transporterService.getDeployingTransporters().isEmpty()) {
                if (jobRunContext.isStopped()) {
                    return RunJobActionResponse.stopped();
                }
                if (!waited) {
                    alerter.l7info("services.jobrunner.job.action.wait.transporter.deployment");
                    waited = true;
                }
                Thread.sleep(POLL_MILLIS);
            }
            return waited ? RunJobActionResponse.succeeded() : RunJobActionResponse.skipped();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return RunJobActionResponse.stopped();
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
