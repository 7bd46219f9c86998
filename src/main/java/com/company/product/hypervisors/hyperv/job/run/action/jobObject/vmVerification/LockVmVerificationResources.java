package com.company.product.hypervisors.hyperv.job.run.action.jobObject.vmVerification;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.AbstractLockVmVerificationResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Takes a VM verification slot of the job for a Hyper-V backup object. Verification is skipped for
 * the following actions too when the job does not ask for it or the licence does not allow it.
 */
@Component(LockVmVerificationResources.BEAN_NAME)
@Scope("prototype")
public class LockVmVerificationResources extends AbstractLockVmVerificationResources {

    public static final String BEAN_NAME = "HypervLockVmVerificationResources";

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        if (jobObjectRunContext.isSkipVmVerification()) {
            return RunJobObjectActionResponse.skipped();
        }

        JobOptions jobOptions = jobObjectRunContext.getJob().getJobOptions();
        boolean runVmVerification = JobOptions.VM_VERIFICATION_TYPE.NONE != jobOptions.getVmVerificationType()
                && licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);
        if (!runVmVerification) {
            jobObjectRunContext.setSkipVmVerification(true);
            return RunJobObjectActionResponse.skipped();
        }

        if (skipForVmTemplate(jobObjectRunContext.getSrcInfo())) {
            return RunJobObjectActionResponse.skipped();
        }
        return doLocking(request);
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        return LogicalStep.STEP.VM_VERIFICATION;
    }
}
