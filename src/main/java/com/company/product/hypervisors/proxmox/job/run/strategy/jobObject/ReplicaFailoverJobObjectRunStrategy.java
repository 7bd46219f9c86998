/*
 * Assembles the steps a Proxmox replica failover runs for one job object, all tagged with the
 * recover-VM activity. At startup the bean registers itself with the job runner under the
 * replica-failover job type and the Proxmox hypervisor type. When asked for RUN actions, it
 * returns a main list that locks and refreshes resources, checks status and preconditions, copies
 * data, re-IPs the target, applies state, and manages power on both VMs. The returned post list
 * holds only the data-copy step, and that step is the same object used in the main list.
 */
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

@Component("ProxmoxReplicaFailoverJobObjectRunStrategy")
public class ReplicaFailoverJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

	/**
	 * Runs after injection; the instance looked up by this bean's name, not this, is what the
	 * runner stores.
	 */
	@PostConstruct
	private void init() {
		jobRunnerService.register(Job.TYPE.REPLICA_FAILOVER, CommonConstants.HvType.PROXMOX, (JobObjectRunStrategy) beanFactory.getBean(this.beanName));
	}

	@Override
	public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE type, SourceObject sourceObject, JobRunContext jobRunContext) {
		switch (type) {
		// Only RUN produces actions; other action types reach the default branch and throw.
		case RUN:
			EventConstants.ACTIVITY recoveryVmActivity = EventConstants.ACTIVITY.RECOVER_VM;
			// Built once so the one instance serves both the main list and the post list.
			JobObjectAction dataCopy = create(recoveryVmActivity, "ProxmoxRecoveryVmDataCopy");
			// The cast on each element fails with ClassCastException if an action lacks the
			// interface of its list; dataCopy needs both SupportsMainJoRun and SupportsPostJoRun.
			return new GetJobObjectActionsResponse(
					CollectionUtils.arl(new SupportsMainJoRun[] {
							(SupportsMainJoRun) create(recoveryVmActivity,
									"RecoveryVmLockResources"),
							(SupportsMainJoRun) create(recoveryVmActivity,
									"RefreshJobObjectResources"),
							(SupportsMainJoRun) create(recoveryVmActivity,
									"FailoverCheckStatus"),
							(SupportsMainJoRun) create(recoveryVmActivity,
									"RecoveryVmEnforcePreconditionsAfterLock"),
							(SupportsMainJoRun) dataCopy,
							(SupportsMainJoRun) create(recoveryVmActivity, "ProxmoxReIpTargetVm"),
							(SupportsMainJoRun) create(recoveryVmActivity, "ApplyFailoverReplicationStateToTargetObject"),
							(SupportsMainJoRun) create(recoveryVmActivity, "PowerOffSourceVm"),
							(SupportsMainJoRun) create(recoveryVmActivity,"ManageTargetVmPowerState"),
							(SupportsMainJoRun) create(recoveryVmActivity, "ProxmoxApplyOriginalInfoToTargetObject")

					}),
					CollectionUtils.arl(new SupportsPostJoRun[] {
							(SupportsPostJoRun) dataCopy
					}));
		// Any action type other than RUN ends here with an exception rather than an empty list.
		default:
			throw new FeatureNotSupportedException("unsupported action");
		}
	}
}
