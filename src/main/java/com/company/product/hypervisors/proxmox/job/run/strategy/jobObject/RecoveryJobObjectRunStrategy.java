package com.company.product.hypervisors.proxmox.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Defines the action sequence of each backup of a Proxmox recovery job, the object-level half of
 * ProxmoxRecoveryJobRunStrategy.
 */
@Component("ProxmoxRecoveryJobObjectRunStrategy")
public class RecoveryJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

	@PostConstruct
	private void init() {
		jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.PROXMOX, (JobObjectRunStrategy) beanFactory.getBean(this.beanName));
	}

	@Override
	public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE type, SourceObject sourceObject, JobRunContext jobRunContext) {
		if (type != JobObjectRunStrategy.ACTION_TYPE.RUN) {
			throw new FeatureNotSupportedException("unsupported action: " + type);
		}
		EventConstants.ACTIVITY recovery = EventConstants.ACTIVITY.RECOVER_BACKUP;
		// Transporter selection and the data copy take part in the post run too, so each is
		// created once.
		JobObjectAction selectAndLockTransporters = create(recovery, "ProxmoxSelectAndLockTransporters");
		JobObjectAction recoveryBackupDataCopy = create(recovery, "ProxmoxRecoveryBackupDataCopy");
		// Checks run before the lock and again after it; the transporters are selected before
		// bandwidth is allocated and data is copied.
		return new GetJobObjectActionsResponse(
				CollectionUtils.arlm(
						(SupportsMainJoRun) create(recovery, "RecoveryBackupEnforcePreconditionsBeforeLock"),
						(SupportsMainJoRun) create(recovery, "RecoveryBackupLockResources"),
						(SupportsMainJoRun) create(recovery, "RecoveryBackupEnforcePreconditionsAfterLock"),
						(SupportsMainJoRun) selectAndLockTransporters,
						(SupportsMainJoRun) create(recovery, "AllocateBandwidth"),
						(SupportsMainJoRun) recoveryBackupDataCopy),
				CollectionUtils.arl(
						(SupportsPostJoRun) selectAndLockTransporters,
						(SupportsPostJoRun) recoveryBackupDataCopy));
	}
}
