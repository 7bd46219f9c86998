package com.company.product.hypervisors.hyperv.job.run.action.jobObject.vmVerification;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError145;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Verifies the VM that the verification data copy booted from the new backup on the verification
 * target host: starts it, waits for it to boot and stops it again. A failed verification marks the
 * step and is reported as skipped, never failing the backup.
 */
@Component(BackupVmVerification.BEAN_NAME)
@Scope("prototype")
public class BackupVmVerification extends AbstractVmVerificationAction {

    public static final String BEAN_NAME = "HypervBackupVmVerification";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.BACKUP_COPY);

    /** Enabled state of a running VM. */
    private static final int STATE_RUNNING = 2;

    /** Enabled state of a stopped VM. */
    private static final int STATE_STOPPED = 3;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();
        Identifiable srcInfo = jobObjectRunContext.getSrcInfo();
        if (jobObjectRunContext.isSkipVmVerification() || skipForVmTemplate(srcInfo)
                || !jobObjectRunContext.hasActionState(VmVerificationDataCopyState.class)) {
            markVerificationSkipped(step);
            return RunJobObjectActionResponse.skipped();
        }

        Msvm_ComputerSystem hypervVm = null;
        try {
            Job job = gr.reattach(jobObjectRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            String vmIdentifier = jobObjectRunContext.getActionState(VmVerificationDataCopyState.class).getCreatedVirtualMachineIdentifier();
            HypervHost host = InventoryUtils.getExisting(gr, job.getJobOptions().getVmVerificationTargetVid());
            HypervService hypervService = HypervUtils.createHypervService(gr, host);
            hypervVm = HypervUtils.createVm(vmIdentifier, hypervService);

            if (hypervVm.requestStateChange(STATE_RUNNING) == 0) {
                runVmVerification(job, request.getJobObjectRunListener(), srcInfo, step, hypervVm, hypervService);
            } else {
                alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError145(job, srcInfo, describe(job)));
                markVerificationFailed(step);
            }
        } catch (Throwable t) {
            alerter.error(t);
            markVerificationFailed(step);
        } finally {
            if (hypervVm != null) {
                try {
                    hypervVm.requestStateChange(STATE_STOPPED);
                } catch (HypervException e) {
                    alerter.error(e);
                }
            }
        }

        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(gr.reattach(step).getVerificationState())
                ? RunJobObjectActionResponse.succeeded()
                : RunJobObjectActionResponse.skipped();
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 5;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.VM_VERIFICATION;
    }
}
