/*
 * Builds the ordered item steps for a Proxmox failback site recovery action, plus the steps that
 * also take part in the post phase. At startup it registers the bean named by beanName with
 * jobRunnerService under PROXMOX_FAILBACK. Each getActions call creates its step objects by name
 * and reads the job execution to see whether this is a test run. It then returns one of two fixed
 * sequences, and two step objects are shared between the main and post lists.
 */
package com.company.product.hypervisors.proxmox.job.run.strategy.siteRecovery;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionItemActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.AbstractSiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryProxmoxReplicaFailbackActionItemRunStrategy")
public class SiteRecoveryReplicaFailbackActionItemRunStrategy extends AbstractSiteRecoveryActionItemRunStrategy {

	/**
	 * Used only to load the JobExecution for the current run, whose test flag picks the step
	 * sequence.
	 */
	@Autowired
	private GenericResolver gr;

	@PostConstruct
	private void init() {
		// Runs after the bean is constructed, so registration happens before any job can ask for
		// this type; the cast fails at startup if the bean named by beanName is not a
		// SiteRecoveryActionItemRunStrategy.
		jobRunnerService.register(SiteRecoveryAction.TYPE.PROXMOX_FAILBACK, (SiteRecoveryActionItemRunStrategy) beanFactory.getBean(this.beanName));
	}

	@Override
	public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext jobRunContext) {
		// Created once and put in both the main and post lists, so both phases refer to this one
		// instance; the non-test main list also holds it twice.
		ActionItemRun failbackDataCopy = create("SiteRecoveryProxmoxFailbackReplicationDataCopy");
		// Shared the same way as failbackDataCopy: the main list and the post list reference this
		// single object, so a separate create call in either list would split them.
		ActionItemRun selectAndLockTransporters = create("SiteRecoveryProxmoxActionObjectSelectAndLockTransporters");

		// Fetched on every call, so the choice below follows the execution being run rather than
		// anything held by this singleton bean.
		JobExecution settingsValuesRepo = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

		// A test run gets 15 main steps: it leaves out powering off the replica VM, the second
		// copy pass and reconfiguring the replication job.
		if (settingsValuesRepo.isTestSiteRecovery()) {
			// Each cast throws ClassCastException here if the object that create returns for that
			// name lacks the interface, so the two shared objects must implement both the main and
			// post interfaces.
			return new GetSiteRecoveryActionItemActionsResponse(
					CollectionUtils.arl(new SupportsMainSiteRecoveryActionItemRun[] {
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxFailbackInitActionObject"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRefreshActionObjectResources"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackCheckStatus"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackLockResources"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxFailbackValidateSourceVmStorage"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxActionObjectSelectDifferentialMode"),
							(SupportsMainSiteRecoveryActionItemRun) selectAndLockTransporters,
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackPowerOffSourceVm"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackActionCleanup"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxFailbackValidateSourceVm"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxFailbackCreateSnapshotFromSourceVm"),
							(SupportsMainSiteRecoveryActionItemRun) failbackDataCopy,
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxReIpTargetVm"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetNormalReplicationState")
					}),
					CollectionUtils.arl(new SupportsPostSiteRecoveryActionItemRun[] {
							(SupportsPostSiteRecoveryActionItemRun) selectAndLockTransporters,
							(SupportsPostSiteRecoveryActionItemRun) failbackDataCopy
					}));
		} else {
			// Non-test sequence of 18 main steps: after the first copy the replica VM is powered
			// off and failbackDataCopy runs again, and the replication job is reconfigured before
			// normal replication state is set.
			return new GetSiteRecoveryActionItemActionsResponse(
					CollectionUtils.arl(new SupportsMainSiteRecoveryActionItemRun[] {
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxFailbackInitActionObject"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRefreshActionObjectResources"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackCheckStatus"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackLockResources"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxFailbackValidateSourceVmStorage"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxActionObjectSelectDifferentialMode"),
							(SupportsMainSiteRecoveryActionItemRun) selectAndLockTransporters,
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackPowerOffSourceVm"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailbackActionCleanup"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxFailbackValidateSourceVm"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxFailbackCreateSnapshotFromSourceVm"),
							(SupportsMainSiteRecoveryActionItemRun) failbackDataCopy,
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryPowerOffReplicaVm"),
							// second copy pass after the replica is powered off
							(SupportsMainSiteRecoveryActionItemRun) failbackDataCopy,
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxReIpTargetVm"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxReconfigureReplicationJob"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetNormalReplicationState")
					}),
					CollectionUtils.arl(new SupportsPostSiteRecoveryActionItemRun[] {
							(SupportsPostSiteRecoveryActionItemRun) selectAndLockTransporters,
							(SupportsPostSiteRecoveryActionItemRun) failbackDataCopy
					}));
		}
	}
}
