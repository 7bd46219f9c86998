/*
 * Assembles the steps a Proxmox replica failback runs for one job object, in two lists: a main
 * list and a shorter post list. At startup the bean registers itself with the job runner under the
 * replica-failback job type and the Proxmox hypervisor type, and the runner later asks it for
 * actions. Each step comes from create, called with the failback activity and a step name, and is
 * then cast to the interface of the list it joins. The transporter step and the data-copy step are
 * each built once and shared, so one data-copy object sits twice in the main list and once more in
 * the post list.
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

@Component("ProxmoxReplicaFailbackJobObjectRunStrategy")
public class ReplicaFailbackJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

	/**
	 * Runs after injection, so the inherited jobRunnerService, beanFactory and beanName are set by
	 * then. The bean fetched under its own name is registered rather than this, so the runner
	 * receives the object the container holds under that name.
	 */
	@PostConstruct
	private void init() {
		jobRunnerService.register(Job.TYPE.REPLICA_FAILBACK, CommonConstants.HvType.PROXMOX, (JobObjectRunStrategy) beanFactory.getBean(this.beanName));
	}

	@Override
	public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE type, SourceObject sourceObject, JobRunContext jobRunContext) {
		switch (type) {
		// Only RUN yields actions; any other action type falls through to the default branch and
		// fails.
		case RUN:
			EventConstants.ACTIVITY failbackActivity = EventConstants.ACTIVITY.FAILBACK;
			// These two references are kept so the same instances can go into both lists; a second
			// create call would not be guaranteed to return the object already placed in the main
			// list.
			JobObjectAction lockAndSelectTransporters = create(failbackActivity, "ProxmoxSelectAndLockTransporters");
			JobObjectAction dataCopy = create(failbackActivity, "ProxmoxFailbackReplicationDataCopy");
			// Each element is cast to the interface of its list, so an action that does not
			// implement it throws ClassCastException here, before any step runs. For example,
			// dataCopy must implement both SupportsMainJoRun and SupportsPostJoRun because it
			// appears in both lists.
			return new GetJobObjectActionsResponse(
					CollectionUtils.arl(new SupportsMainJoRun[] {
							(SupportsMainJoRun) create(failbackActivity,
									"ProxmoxFailbackInitJobObject"),
							(SupportsMainJoRun) create(failbackActivity,
									"RefreshJobObjectResources"),
							(SupportsMainJoRun) create(failbackActivity,
									"FailbackCheckStatus"),
							(SupportsMainJoRun) create(failbackActivity,
									"FailbackLockResources"),
							(SupportsMainJoRun) create(failbackActivity,
									"ProxmoxFailbackValidateSourceVmStorage"),
							(SupportsMainJoRun) create(failbackActivity, "ProxmoxSelectDifferentialMode"),
							(SupportsMainJoRun) lockAndSelectTransporters,
							(SupportsMainJoRun) create(failbackActivity, "AllocateBandwidth"),
							(SupportsMainJoRun) create(failbackActivity,
									"PowerOffSourceVm"),
							(SupportsMainJoRun) create(failbackActivity, "FailbackJobCleanup"),
							(SupportsMainJoRun) create(failbackActivity, "ProxmoxFailbackValidateSourceVm"),
							(SupportsMainJoRun) create(failbackActivity, "ProxmoxFailbackCreateSnapshotFromSourceVm"),
							(SupportsMainJoRun) dataCopy,
							(SupportsMainJoRun) create(failbackActivity, "PowerOffReplicaVm"),
							// second copy pass after the replica is powered off
							(SupportsMainJoRun) dataCopy,
							(SupportsMainJoRun) create(failbackActivity, "ProxmoxReIpTargetVm"),
							(SupportsMainJoRun) create(failbackActivity,"ManageTargetVmPowerState"),
							(SupportsMainJoRun) create(failbackActivity, "ProxmoxReconfigureReplicationJob"),
							(SupportsMainJoRun) create(failbackActivity, "SetNormalReplicationState")
					}),
					CollectionUtils.arl(new SupportsPostJoRun[] {
							(SupportsPostJoRun) lockAndSelectTransporters,
							(SupportsPostJoRun) dataCopy
					}));
		// Reached for every ACTION_TYPE other than RUN, so callers get an exception rather than an
		// empty action list.
		default:
			throw new FeatureNotSupportedException("unsupported action");
		}
	}
}
