/*
 * Supplies the outer action-level run list for a Proxmox failover. It registers through
 * registerAction under the same PROXMOX_FAILOVER type that the item strategy registers through
 * register. Its main list always ends with RunSiteRecoveryActionItems. The job execution's test
 * and planned flags decide whether transporter steps run before it.
 */
package com.company.product.hypervisors.proxmox.job.run.strategy.siteRecovery;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.AbstractSiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ProxmoxSiteRecoveryReplicaFailoverActionRunStrategy")
public class SiteRecoveryReplicaFailoverActionRunStrategy extends AbstractSiteRecoveryActionRunStrategy {

	/**
	 * Used only to load the JobExecution whose flags choose the branch.
	 */
	@Autowired
	private GenericResolver gr;

	@PostConstruct
	private void init() {
		// Fetching the bean by name registers the container-managed instance; the cast throws
		// ClassCastException if it does not implement SiteRecoveryActionRunStrategy.
		jobRunnerService.registerAction(SiteRecoveryAction.TYPE.PROXMOX_FAILOVER, (SiteRecoveryActionRunStrategy) beanFactory.getBean(beanName));
	}

	@Override
	public GetSiteRecoveryActionActionsResponse getActions(JobRunContext context){
		JobExecution je = gr.get(JobExecution.class, context.getJobExecutionId());

		// Created before branching because the test and planned branches both use all three runs.
		ActionRun runSiteRecoveryActionItems = create("RunSiteRecoveryActionItems");
		// In the test and planned branches this instance sits in both the main and post lists, so
		// the post phase works on the same object that ran in the main phase.
		ActionRun failoverManageTransporterLoad = create("SiteRecoveryFailoverManageTransporterLoad");
		ActionRun refreshInaccessibleTransporter = create("SiteRecoveryRefreshInaccessibleTransporter");

		// Test is checked before planned, but both branches build identical lists: transporter
		// load handling and the inaccessible-transporter refresh run before the action items.
		if(je.isTestSiteRecovery()) {
			return new GetSiteRecoveryActionActionsResponse(
					CollectionUtils.arl(
							(SupportsMainSiteRecoveryActionRun) failoverManageTransporterLoad,
							(SupportsMainSiteRecoveryActionRun) refreshInaccessibleTransporter,
							(SupportsMainSiteRecoveryActionRun) runSiteRecoveryActionItems),
					CollectionUtils.arl((SupportsPostSiteRecoveryActionRun) failoverManageTransporterLoad));
		} else if(je.isPlannedFailover()) {
			return new GetSiteRecoveryActionActionsResponse(
					CollectionUtils.arl(
							(SupportsMainSiteRecoveryActionRun) failoverManageTransporterLoad,
							(SupportsMainSiteRecoveryActionRun) refreshInaccessibleTransporter,
							(SupportsMainSiteRecoveryActionRun) runSiteRecoveryActionItems),
					CollectionUtils.arl((SupportsPostSiteRecoveryActionRun) failoverManageTransporterLoad));
		} else {
			// Other executions run only the action items; the zero-length array gives arl no
			// elements, so no post-phase run is supplied.
			return new GetSiteRecoveryActionActionsResponse(
					CollectionUtils.arl((SupportsMainSiteRecoveryActionRun) runSiteRecoveryActionItems),
					CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[0]));
		}
	}

}
