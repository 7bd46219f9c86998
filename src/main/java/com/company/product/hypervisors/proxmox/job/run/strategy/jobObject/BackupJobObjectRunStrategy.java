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
 * Defines the action sequence of each VM of a Proxmox backup job, the object-level half of
 * ProxmoxBackupJobRunStrategy.
 */
@Component("ProxmoxBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

	@PostConstruct
	private void init() {
		jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.PROXMOX, (JobObjectRunStrategy) beanFactory.getBean(this.beanName));
	}

	@Override
	public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE type, SourceObject sourceObject, JobRunContext jobRunContext) {
		if (type != JobObjectRunStrategy.ACTION_TYPE.RUN) {
			throw new FeatureNotSupportedException("unsupported action: " + type);
		}
		EventConstants.ACTIVITY backup = EventConstants.ACTIVITY.BACKUP;
		// Transporter selection, repository selection and the data copy take part in the post run
		// too, so each is created once.
		JobObjectAction selectTargetRepository = create(backup, "SelectTargetBackupRepository");
		JobObjectAction selectAndLockTransporters = create(backup, "ProxmoxSelectAndLockTransporters");
		JobObjectAction backupDataCopy = create(backup, "ProxmoxBackupDataCopy");
		// The target repository is chosen first; preconditions are checked before the lock, and the
		// transporters are selected before bandwidth is allocated and data is copied.
		return new GetJobObjectActionsResponse(
				CollectionUtils.arlm(
						(SupportsMainJoRun) selectTargetRepository,
						(SupportsMainJoRun) create(backup, "BackupEnforcePreconditionsBeforeLock"),
						(SupportsMainJoRun) create(backup, "BackupLockResources"),
						(SupportsMainJoRun) create(backup, "RefreshJobObjectResources"),
						(SupportsMainJoRun) create(backup, "ProxmoxSelectDifferentialMode"),
						(SupportsMainJoRun) selectAndLockTransporters,
						(SupportsMainJoRun) create(backup, "AllocateBandwidth"),
						(SupportsMainJoRun) create(backup, "PrepareSourceVm"),
						(SupportsMainJoRun) create(backup, "SelectBackupMode"),
						(SupportsMainJoRun) backupDataCopy,
						(SupportsMainJoRun) create(backup, "ApplySavepointPolicyToTargetObject")),
				CollectionUtils.arl(
						(SupportsPostJoRun) selectAndLockTransporters,
						(SupportsPostJoRun) selectTargetRepository,
						(SupportsPostJoRun) backupDataCopy));
	}
}
