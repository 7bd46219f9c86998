/*
 * Builds the ordered step runs for a Proxmox failover action item and picks one of three sequences
 * from the flags on the current job execution. When the bean is initialised, it registers itself
 * with the job runner under the PROXMOX_FAILOVER type. Later lookups for that type then reach
 * getActions. getActions returns a main list and a post list. The post list reuses some of the
 * same objects placed in the main list, so the main and post phases share those instances.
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

@Component("SiteRecoveryProxmoxReplicaFailoverActionItemRunStrategy")
public class SiteRecoveryReplicaFailoverActionItemRunStrategy extends
		AbstractSiteRecoveryActionItemRunStrategy {

	/**
	 * Used only to load the JobExecution whose flags choose the branch.
	 */
	@Autowired
	private GenericResolver gr;

	@PostConstruct
	private void init() {
		// The bean is fetched from the factory by name, not passed as this, so the registered
		// object is the container-managed instance with whatever wrapping the container applies;
		// the cast throws ClassCastException if that bean does not implement
		// SiteRecoveryActionItemRunStrategy.
		jobRunnerService.register(SiteRecoveryAction.TYPE.PROXMOX_FAILOVER, (SiteRecoveryActionItemRunStrategy) beanFactory.getBean(beanName));
	}

	@Override
	public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext context){
		// In the final branch this one instance goes in the main list's data-copy slot and is also
		// the only post entry.
		ActionItemRun recoveryVmDataCopy = create("SiteRecoveryProxmoxFailoverRecoveryVmDataCopy");

		// If the lookup yields null, the flag check below throws NullPointerException.
		JobExecution je = gr.get(JobExecution.class, context.getJobExecutionId());
		// The test flag is checked before the planned flag, so an execution with both set follows
		// the test sequence.
		if(je.isTestSiteRecovery()) {
			// Kept in variables because the same instance goes into both the main and the post
			// lists; each cast below throws ClassCastException if the created run lacks that
			// interface.
			ActionItemRun replicationDataCopy = create("SiteRecoveryProxmoxFailoverReplicationDataCopy");
			ActionItemRun selectAndLockTransporters = create("SiteRecoveryProxmoxSelectAndLockTransporters");
			// Test failover checks the replication job and status, locks resources, and selects a
			// differential mode and transporters. It then snapshots the replica, copies data,
			// re-IPs and powers the target VM, and records failover state. The source VM is never
			// powered off in this sequence.
			return new GetSiteRecoveryActionItemActionsResponse(
					CollectionUtils.arl((SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplicationJob"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationRefreshActionObjectResources"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckStatus"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationLockResources"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxSelectDifferentialMode"),
							(SupportsMainSiteRecoveryActionItemRun) selectAndLockTransporters,
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverActionCleanup"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxFailoverCreateSnapshotFromReplica"),
							(SupportsMainSiteRecoveryActionItemRun) replicationDataCopy,
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxReIpTargetVm"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetFailoverReplicationState")
					),
					CollectionUtils.arl((SupportsPostSiteRecoveryActionItemRun) selectAndLockTransporters,
							(SupportsPostSiteRecoveryActionItemRun) replicationDataCopy));
		} else if(je.isPlannedFailover()) {
			// Fresh instances for this branch, since only one branch runs per call.
			ActionItemRun replicationDataCopy = create("SiteRecoveryProxmoxFailoverReplicationDataCopy");
			ActionItemRun selectAndLockTransporters = create("SiteRecoveryProxmoxSelectAndLockTransporters");
			// Planned failover extends the test sequence. The same replicationDataCopy instance
			// appears twice in the main list, once before and once after the source VM power-off.
			// A savepoint policy step follows, and the list ends by setting original VM info.
			return new GetSiteRecoveryActionItemActionsResponse(
					CollectionUtils.arl((SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplicationJob"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationRefreshActionObjectResources"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckStatus"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationLockResources"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxSelectDifferentialMode"),
							(SupportsMainSiteRecoveryActionItemRun) selectAndLockTransporters,
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverActionCleanup"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxFailoverCreateSnapshotFromReplica"),
							(SupportsMainSiteRecoveryActionItemRun) replicationDataCopy,
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryPowerOffSourceVm"),
							(SupportsMainSiteRecoveryActionItemRun) replicationDataCopy,
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryApplySavepointPolicyToTargetObject"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxReIpTargetVm"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetFailoverReplicationState"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxVmSetOriginalInfo")),
					CollectionUtils.arl((SupportsPostSiteRecoveryActionItemRun) selectAndLockTransporters,
							(SupportsPostSiteRecoveryActionItemRun) replicationDataCopy));
		} else {
			// Executions that are neither test nor planned lock and refresh the VM's resources and
			// check the replica rather than a replication job. They copy with recoveryVmDataCopy
			// and power off the source after re-IP. There is no differential mode or transporter
			// selection, and the post list holds only the data copy.
			return new GetSiteRecoveryActionItemActionsResponse(
					CollectionUtils.arl(
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmLockResources"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRefreshActionObjectResources"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplica"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckStatus"),
							(SupportsMainSiteRecoveryActionItemRun) recoveryVmDataCopy,
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxReIpTargetVm"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryPowerOffSourceVm"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetFailoverReplicationState"),
							(SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxVmSetOriginalInfo")),
					CollectionUtils.arl((SupportsPostSiteRecoveryActionItemRun) recoveryVmDataCopy));
		}
	}

}
