/*
 * Runs VM verification for backup and backup-copy jobs on the VM that an earlier data-copy step
 * created. It skips, marking the step skipped, when the context asks for that, when the source is
 * a VM template, or when there is no data-copy state. Otherwise it resolves the verification host
 * from the job options, waits the configured delay, and delegates to verifyVm. Any error is
 * reported, the step is marked failed, and the action returns skipped. It returns succeeded only
 * when the persisted step state reads SUCCEEDED.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.vmVerification;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.libs.proxmox.util.ProxmoxIdentifierUtil;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.VmVerificationDataCopyState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(BackupVmVerification.BEAN_NAME)
@Scope("prototype")
public class BackupVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "ProxmoxBackupVmVerification";
    /**
     * Job types accepted by assertSupportedJob; any other type throws and is caught below.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.BACKUP_COPY);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        JobExecutionStep step = jobObjectRunContext.getJobExecutionStep();
        // The skip checks run in this order, and each one records SKIPPED before returning.
        if (jobObjectRunContext.isSkipVmVerification()) {
            markVerificationSkipped(step);
            return RunJobObjectActionResponse.skipped();
        }

        Identifiable srcInfo = jobObjectRunContext.getSrcInfo();

        if (skipForVmTemplate(srcInfo)) {
            markVerificationSkipped(step);
            return RunJobObjectActionResponse.skipped();
        }

        // The VM to verify is known only through this state, which the data-copy action stores.
        if (!jobObjectRunContext.hasActionState(VmVerificationDataCopyState.class)) {
            markVerificationSkipped(step);
            return RunJobObjectActionResponse.skipped();
        }

        try {
            Job job = gr.reattach(jobObjectRunContext.getJob());

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            VmVerificationDataCopyState vmVerificationDataCopyState = jobObjectRunContext
                    .getActionState(VmVerificationDataCopyState.class);
            String vmIdentifier = vmVerificationDataCopyState.getCreatedVirtualMachineIdentifier();

            // The verification target vid is split into an inventory type and id, then loaded as
            // the host.
            Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(job.getJobOptions().getVmVerificationTargetVid());
            ProxmoxHost host = (ProxmoxHost) InventoryUtils.getExisting(gr, targetLuInfo);

            try {
                Integer delay = job.getJobOptions().getVmVerificationDelayInSeconds();
                // The delay is in seconds; for example 30 sleeps 30000 ms. A null or non-positive
                // value means no wait.
                if (delay != null && delay > 0) {
                    Thread.sleep(delay * 1000);
                }
                verifyVm(host, ProxmoxIdentifierUtil.getVmIdAsLong(vmIdentifier), srcInfo, step,
                        request.getJobObjectRunListener().getProgressListener());
            } catch (Throwable t) {
                alerter.error(t);
                markVerificationFailed(step);
                return RunJobObjectActionResponse.skipped();
            }
        } catch (Throwable t) {
            alerter.error(t);
            markVerificationFailed(step);
            return RunJobObjectActionResponse.skipped();
        }
        // The step is reattached so the verification state that verifyVm persisted is the one
        // read.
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
