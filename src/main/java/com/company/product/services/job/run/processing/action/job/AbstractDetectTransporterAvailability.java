package com.company.product.services.job.run.processing.action.job;

import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.util.logging.Options;

import java.util.List;
import java.util.Set;

/**
 * Detects the transporters that can serve the job's objects before they run, through the
 * hypervisor's transporter selection. The detection result is kept in the run context for the
 * transporter selection of each object; when the job needs no detection at its start, a deferred
 * detection is kept instead. Messages take the hypervisor type's name in lower case as prefix.
 */
public abstract class AbstractDetectTransporterAvailability extends AbstractJobAction implements SupportsMainRun {

    protected abstract AbstractTransporterSelectionService getService();

    protected abstract Set<Job.TYPE> getSupportedJobTypes();

    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        try {
            final JobRunContext jobRunContext = request.getContext();
            final Job job = gr.reattach(jobRunContext.getJob());
            assertSupportedJob(job, getSupportedJobTypes());
            String messagePrefix = job.getHvType().name().toLowerCase();

            List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);
            if (isDetectionRequiredOnJobStart(job)) {
                TransporterDetectionResponse detectionResponse = getService().detectTransporters(new DetectTransportersRequest()
                        .setJob(job)
                        .setHvType(job.getHvType())
                        .setActivity(activity)
                        .setSourceObjects(sourceObjects)
                        .setStopListener(new DefaultStopListener() {
                            @Override
                            public boolean isStopped() {
                                return jobRunContext.isStopped();
                            }
                        }));
                // Stored before it is checked, so the context keeps it when detection stopped or
                // found nothing.
                jobRunContext.addActionState(detectionResponse);

                if (detectionResponse.isStopped()) {
                    return RunJobActionResponse.stopped();
                } else if (!detectionResponse.hasAvailableTransporters()) {
                    return RunJobActionResponse.failed(Lang.toKey(messagePrefix + ".services.jobrunner.job.action.transporter")).setCanRetry(true);
                }
            } else {
                alerter.l7info(Options.prefixedBy(job), messagePrefix + ".services.jobrunner.job.action.transporter.deferred.detection");
                jobRunContext.addActionState(TransporterDetectionResponse.deferredDetection());
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    /**
     * Whether the transporters are detected for all objects at the job's start; otherwise each
     * object detects its own when it is processed.
     */
    protected boolean isDetectionRequiredOnJobStart(Job job) {
        return jobService.isAutomaticDetectionRequiredOnJobStart(job.getType(), job.getJobOptions());
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 2;
    }

    @Override
    public JobProcessLogicalStep.STEP getMainJobProcessLogicalStep() {
        return JobProcessLogicalStep.STEP.DETECT_AVAILABLE_TRANSPORTERS;
    }
}
