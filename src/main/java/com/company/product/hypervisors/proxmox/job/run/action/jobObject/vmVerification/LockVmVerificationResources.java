/*
 * Locks VM verification resources for one job object, but only when verification is to run for it;
 * the locking itself is the inherited doLocking. It reads the skip flag on the shared
 * JobObjectRunContext, then the job's verification type and a licensing check. When either check
 * turns verification off, it sets that flag, so later actions in the same run can see the skip
 * without repeating the checks.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.vmVerification;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.vmVerification.AbstractLockVmVerificationResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(LockVmVerificationResources.BEAN_NAME)
@Scope("prototype")
public class LockVmVerificationResources extends AbstractLockVmVerificationResources {

	public static final String BEAN_NAME = "ProxmoxLockVmVerificationResources";

	@Override
	public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
		JobObjectRunContext jobObjectRunContext = request.getContext();

		if (jobObjectRunContext.isSkipVmVerification()) {
			return RunJobObjectActionResponse.skipped();
		}

		Job job = jobObjectRunContext.getJob();
		JobOptions jobOptions = job.getJobOptions();

		// Both conditions must hold: a verification type other than NONE, and a license that
		// allows the boot verification feature.
		boolean runVmVerification = JobOptions.VM_VERIFICATION_TYPE.NONE != jobOptions.getVmVerificationType()
				&& licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_FLASH_VM_BOOT_VERIFICATION, false);

		if (!runVmVerification) {
			jobObjectRunContext.setSkipVmVerification(true);
			return RunJobObjectActionResponse.skipped();
		}

		Identifiable srcInfo = jobObjectRunContext.getSrcInfo();

		// A template skip returns without setting the context flag, unlike the type and licensing
		// branch above.
		if(skipForVmTemplate(srcInfo)){
			return RunJobObjectActionResponse.skipped();
		}

		return doLocking(request);
	}

	@Override
	public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
		// The start step is VM_VERIFICATION for every run counter and job type.
		return LogicalStep.STEP.VM_VERIFICATION;
	}
}
