/*
 * Verifies a VM started by a flash-boot job. The VM comes from the source object's target vid, and
 * its host from the VM. The action polls until the VM runs, waits the configured delay, and then
 * calls verifyVm. Any error is reported and marks the step failed. The progress listener is kept
 * on the instance so that a DISCARD message passed to post can stop it. Being prototype-scoped,
 * each lookup of the bean gets its own instance and listener field.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.vmVerification;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FlashBootVmVerification.BEAN_NAME)
@Scope("prototype")
public class FlashBootVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "ProxmoxFlashBootVmVerification";

    /**
     * Only flash-boot jobs with backup-object sources are accepted; the asserts throw otherwise,
     * and the catch below handles it.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FLASH_BOOT);
    private static final Set<HasTypeId> SUPPORTED_JO_TYPE = CollectionUtils
            .set(ResourceConstants.TYPE.BACKUP_OBJECT);

    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Set during run and read by post; it stays null if run failed before reaching that point.
     */
    private ProgressListener progressListener;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {

        JobObjectRunContext jobObjectRunContext = request.getContext();
        JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();
        Job job = jobObjectRunContext.getJob();

        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            assertSupportedSourceType(sourceObject, SUPPORTED_JO_TYPE);

            progressListener = request.getJobObjectRunListener().getProgressListener();

            VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr,sourceObject.getTargetVid());

            ProxmoxHost host = gr.reattach(vm.getHost());

            // Polls every 5 seconds up to 60 times, which is at most 300 seconds. Verification
            // proceeds even if the VM never reports running.
            int counter = 0;
            while (!virtualMachineService.isRunning(vm) && counter < 60) {
                Thread.sleep(5000);
                counter++;
            }

            // Seconds converted to milliseconds; null or zero skips the wait.
            Integer delay = job.getJobOptions().getVmVerificationDelayInSeconds();
            if (delay != null && delay > 0) {
                Thread.sleep(delay * 1000);
            }
            // The VM itself is passed as the source info shown in alarms.
            verifyVm(host, vm.getVmId(), vm, step, request.getJobObjectRunListener().getProgressListener());
        } catch (Throwable t) {
            alerter.error(t);
            markVerificationFailed(step);
        }

        // Succeeded only when the reattached step records SUCCEEDED; every other outcome returns
        // skipped.
        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState())
                ? RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 5;
    }

    @Override
    public void post(JobObjectRunContext context, CommonConstants.JOB_MESSAGE jobMessage) {
        if (jobMessage == CommonConstants.JOB_MESSAGE.DISCARD && progressListener != null) {
            progressListener.stop();
        }
    }
}
