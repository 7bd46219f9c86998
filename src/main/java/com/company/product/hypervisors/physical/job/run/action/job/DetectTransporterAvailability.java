/*
 * Job-level action that, for physical flash boot and VM recovery jobs, either detects available
 * transporters when the job starts or records that detection is deferred. In both cases it stores
 * a TransporterDetectionResponse in the job run context as action state for later actions to read.
 * The action fails when a completed detection finds no transporters. It returns stopped when the
 * job is stopped during detection.
 */
package com.company.product.hypervisors.physical.job.run.action.job;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.job.run.action.transporter.PhysicalTransporterSelectionService;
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
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean name a new instance.
 */
@Component(DetectTransporterAvailability.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class DetectTransporterAvailability extends AbstractJobAction implements SupportsMainRun {

    public static final String BEAN_NAME = "PhysicalDetectTransporterAvailability";

    @Autowired
    protected PhysicalTransporterSelectionService physicalTransporterSelectionService;

    /**
     * Job types that assertSupportedJob accepts; any other type throws, and the catch below turns
     * that into a failed response.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FLASH_BOOT, Job.TYPE.RECOVERY_VMS, Job.TYPE.RECOVERY_VMS_FROM_TAPE);

    /**
     * Any throwable becomes a failed response carrying it. Only the no-transporter outcome
     * explicitly allows a retry.
     */
    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        try {
            final JobRunContext jobRunContext = request.getContext();
            Job job = jobRunContext.getJob();
            // From here on the method uses the job returned by this call, not the context's
            // instance, for the type check, the options and the detection request.
            job = gr.reattach(job);
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            List<? extends SourceObject> sourceObjects = getSourceObjects(job);
            if (jobService.isAutomaticDetectionRequiredOnJobStart(job.getType(), job.getJobOptions())) {
                final TransporterDetectionResponse detectionResponse;

                // Detection always runs with the VMware hypervisor type. The stop listener reads
                // the run context, so a job stop ends detection early.
                detectionResponse = physicalTransporterSelectionService.detectTransporters(new DetectTransportersRequest()
                        .setJob(job)
                        .setHvType(CommonConstants.HvType.VMWARE)
                        .setActivity(activity)
                        .setSourceObjects(sourceObjects)
                        .setStopListener(new DefaultStopListener() {
                            @Override
                            public boolean isStopped() {
                                return jobRunContext.isStopped();
                            }
                        }));
                // The response is stored before its outcome is checked, so the state exists even
                // when the action returns stopped or failed.
                jobRunContext.addActionState(detectionResponse);

                // Stopped is checked first, so a stopped detection returns stopped even if it
                // found no transporters.
                if (detectionResponse.isStopped()) {
                    return RunJobActionResponse.stopped();
                } else if (!detectionResponse.hasAvailableTransporters()) {
                    return RunJobActionResponse.failed(Lang.toKey("physical.services.jobrunner.job.action.transporter")).setCanRetry(true);
                }
            } else {
                // When detection is not needed at job start, a deferred-detection response is
                // stored so later actions still find state of this type.
                alerter.l7info(Options.prefixedBy(job),
                        "physical.services.jobrunner.job.action.transporter.deferred.detection");
                jobRunContext.addActionState(TransporterDetectionResponse.deferredDetection());
            }

            return RunJobActionResponse.succeeded();
        } catch (final Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // This action has a fixed weight of 2.
        return 2;
    }

    private List<? extends SourceObject> getSourceObjects(final Job job) {
        return jobService.getSourceObjects(job);
    }

    @Override
    public JobProcessLogicalStep.STEP getMainJobProcessLogicalStep() {
        return JobProcessLogicalStep.STEP.DETECT_AVAILABLE_TRANSPORTERS;
    }
}
