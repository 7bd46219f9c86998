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
 * Defines the action sequence of each VM of a Proxmox replication job, the object-level half of
 * ProxmoxReplicationJobRunStrategy.
 */
@Component("ProxmoxReplicationJobObjectRunStrategy")
public class ReplicationJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

	@PostConstruct
	private void init() {
		jobRunnerService.register(Job.TYPE.REPLICATION, CommonConstants.HvType.PROXMOX, (JobObjectRunStrategy) beanFactory.getBean(this.beanName));
	}

	@Override
	public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE type, SourceObject sourceObject, JobRunContext jobRunContext) {
		if (type != JobObjectRunStrategy.ACTION_TYPE.RUN) {
			throw new FeatureNotSupportedException("unsupported action: " + type);
		}
		EventConstants.ACTIVITY replication = EventConstants.ACTIVITY.REPLICATION;
		JobObjectAction selectAndLockTransporters = create(replication, "ProxmoxSelectAndLockTransporters");
		JobObjectAction replicationDataCopy = create(replication, "ProxmoxReplicationDataCopy");
		// Listed twice: its second run releases the locks once the data is copied, before the
		// retention policy, the original info and the verification of the replica.
		SupportsMainJoRun replicationLockResources = (SupportsMainJoRun) create(replication, "ReplicationLockResources");
		return new GetJobObjectActionsResponse(
				CollectionUtils.arlm(
						replicationLockResources,
						(SupportsMainJoRun) create(replication, "ProxmoxReplicationEnforcePreconditionsAfterLock"),
						(SupportsMainJoRun) create(replication, "ProxmoxSelectDifferentialMode"),
						(SupportsMainJoRun) selectAndLockTransporters,
						(SupportsMainJoRun) create(replication, "AllocateBandwidth"),
						(SupportsMainJoRun) replicationDataCopy,
						replicationLockResources,
						(SupportsMainJoRun) create(replication, "ApplySavepointPolicyToTargetObject"),
						(SupportsMainJoRun) create(replication, "ProxmoxApplyOriginalInfoToTargetObject"),
						// The replica is verified only when the job asks for it; the slot lock skips it otherwise.
						(SupportsMainJoRun) create(EventConstants.ACTIVITY.VM_VERIFICATION, "ProxmoxLockVmVerificationResources"),
						(SupportsMainJoRun) create(EventConstants.ACTIVITY.VM_VERIFICATION, "ProxmoxReplicationVmVerification")),
				CollectionUtils.arl(
						(SupportsPostJoRun) selectAndLockTransporters,
						(SupportsPostJoRun) replicationDataCopy));
	}
}
