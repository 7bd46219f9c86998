/*
 * Shared base for actions that check a restored or booted VM by waiting for its guest tools and
 * recording the outcome on the job execution step. Subclasses locate the host and VM id and call
 * verifyVm. That method reads the RTO, delay and verification type from the job options, asks the
 * verification service to wait for the tools, and then raises an alarm and marks the step failed,
 * or marks it succeeded. The markVerification helpers persist the step's verification state
 * through the execution step service.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.vmVerification;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.job.run.action.vmVerification.VmVerificationService;
import com.company.product.hypervisors.proxmox.util.WaitForToolsResponse;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError144;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError145;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractVmVerificationAction extends AbstractJobObjectAction {

    /**
     * Waits for guest tools and takes screenshots.
     */
    @Autowired
    protected VmVerificationService vmVerificationService;

    /**
     * Persists verification state and screenshot paths on the step.
     */
    @Autowired
    protected JobExecutionStepService jobExecutionStepService;

    /**
     * Exceptions from waiting or screenshotting propagate to the caller, which decides how the
     * step ends. The step state written here is what subclasses later read back to pick their
     * response.
     */
    protected void verifyVm(final ProxmoxHost host, final Long vmId, final Identifiable srcInfo,
            final JobExecutionStep step, final ProgressListener pl) throws Exception {

        // The job is reattached through the resolver before its options are read.
        Job job = gr.reattach(step.getJob());

        Integer rto = job.getJobOptions().getVmVerificationRto();
        Integer delay = job.getJobOptions().getVmVerificationDelayInSeconds();
        // The RTO and delay are passed on as they are, so null handling is up to the verification
        // service.
        WaitForToolsResponse waitForToolsResponse = vmVerificationService.waitForTools(pl, host, vmId, rto, delay);

        // Localized tools name shown in the NOT_RUNNING, NOT_CONFIGURED and DISABLED alarms.
        String integrationSoftwareName = Lang.get("proxmox.services.jobrunner.job.action.sv.tools");
        JobOptions.VM_VERIFICATION_TYPE type = job.getJobOptions().getVmVerificationType();
        switch (waitForToolsResponse.getResult()) {
            case NOT_RUNNING:
                EventError144 notRunningEvent = new EventError144(job, integrationSoftwareName, srcInfo, describe(job),
                        Lang.toKey("notification.error144.text.tools.not.running"), type);
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, notRunningEvent);
                markVerificationFailed(step);
                jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.FAILED);
                break;
            case NOT_CONFIGURED:
                EventError144 notConfiguredEvent = new EventError144(job, integrationSoftwareName, srcInfo,
                        describe(job), Lang.toKey("notification.error144.text.tools.not.installed"), type);
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, notConfiguredEvent);
                markVerificationFailed(step);
                jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.FAILED);
                break;
            case DISABLED:
                EventError144 disabledEvent = new EventError144(job, integrationSoftwareName, srcInfo, describe(job),
                        Lang.toKey("notification.error144.text.tools.disabled"), type);
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, disabledEvent);
                markVerificationFailed(step);
                jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.FAILED);
                break;
            case TIMEOUT:
                // A timeout raises a different event type, with no tools name and no reason text.
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError145(job, srcInfo, describe(job)));
                markVerificationFailed(step);
                jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.FAILED);
                break;
            case RUNNING:
                // A screenshot is taken only for screenshot verification, and its path is stored
                // before the step is marked SUCCEEDED.
                if (JobOptions.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION == type) {
                    File file = vmVerificationService.makeScreenshot(host, vmId);
                    jobExecutionStepService.updateScreenshotPath(step, file);
                }
                jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.SUCCEEDED);
                break;
            // Any other result marks the step failed without raising an alarm.
            default:
                markVerificationFailed(step);
        }
    }

    protected void markVerificationFailed(JobExecutionStep step) {
        jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.FAILED);
    }

    protected void markVerificationSkipped(JobExecutionStep step) {
        jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.SKIPPED);
    }
}
