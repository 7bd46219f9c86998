/*
 * A job action that, before the main run of a backup, VM recovery or flash boot job, checks
 * whether transporters are available for the job's source objects. It loads the job's source
 * objects, including children, and skips if every one is a vApp. Otherwise it either runs
 * detection now through the vCloud transporter selection service or records a deferred-detection
 * marker. Both results are added to the run context's action state. A stop request on the context
 * is passed into detection through a stop listener. Any thrown error is logged and becomes a
 * failed response.
 */
package com.company.product.hypervisors.vcloud.job.run.action.job;

import com.company.product.hypervisors.vcloud.job.run.action.transporter.VcloudTransporterSelectionService;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean name its own instance.
 */
@Component(DetectTransporterAvailability.BEAN_NAME)
@Scope("prototype")
public class DetectTransporterAvailability extends AbstractJobAction implements SupportsMainRun {
    public static final String BEAN_NAME = "VcloudDetectTransporterAvailability";
    @Autowired
    protected VcloudTransporterSelectionService vcloudTransporterSelectionService;
    /**
     * The only job types this action accepts; assertSupportedJob checks against this set at the
     * start of run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.RECOVERY_VMS, Job.TYPE.FLASH_BOOT);

    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        try {
            final JobRunContext jobRunContext = request.getContext();
            final Job job = gr.reattach(jobRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            List<? extends SourceObject> sourceObjects = jobService.getSourceObjectsIncludeChildren(job);

            // A source set made only of vApps skips detection altogether, so no detection state is
            // added to the context in that case.
            if (VcloudJobUtils.areAllSourceObjectsVapp(sourceObjects)) {
                return RunJobActionResponse.skipped();
            }

            // Whether to detect now is decided from the job's type and options; otherwise
            // detection is deferred.
            if (jobService.isAutomaticDetectionRequiredOnJobStart(job.getType(), job.getJobOptions())) {
                TransporterDetectionResponse detectionResponse = vcloudTransporterSelectionService
                        .detectTransporters(
                            new DetectTransportersRequest().setJob(job).setHvType(job.getHvType())
                                    .setActivity(activity)
                                    .setSourceObjects(sourceObjects)
                                    .setStopListener(new DefaultStopListener() {
                                        // Lets detection poll the job run's stop flag while it is
                                        // working.
                                        @Override
                                        public boolean isStopped() {
                                            return jobRunContext.isStopped();
                                        }
                                    }));

                // The response is stored before the stopped and no-transporter checks, so it is
                // recorded for every detection outcome.
                jobRunContext.addActionState(detectionResponse);

                if (detectionResponse.isStopped()) {
                    return RunJobActionResponse.stopped();
                } else if (!detectionResponse.hasAvailableTransporters()) {
                    // Finding no available transporter fails the action but marks it retryable.
                    return RunJobActionResponse.failed(Lang.toKey("vcloud.services.jobrunner.job.action.transporter")).setCanRetry(true);
                }
            } else {
                alerter.l7info(Options.prefixedBy(job),
                        "vcloud.services.jobrunner.job.action.transporter.deferred.detection");

                // Records a deferred-detection state in place of a real detection result.
                jobRunContext.addActionState(TransporterDetectionResponse.deferredDetection());
            }


            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Fixed weight, the same for every run context.
        return 2;
    }

    @Override
    public JobProcessLogicalStep.STEP getMainJobProcessLogicalStep() {
        return JobProcessLogicalStep.STEP.DETECT_AVAILABLE_TRANSPORTERS;
    }
}
