/*
 * Supplies the action-level step lists for a Proxmox failback site recovery action. Those are a
 * transporter-load step, a refresh of inaccessible transporters and a step named
 * RunSiteRecoveryActionItems, with the transporter-load step repeated in the post list. At startup
 * it registers itself through registerAction under PROXMOX_FAILBACK, the same type the item-level
 * strategy registers through register. getActions reads the job execution's test flag, but both
 * branches return the same lists.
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

@Component("ProxmoxSiteRecoveryReplicaFailbackActionRunStrategy")
public class SiteRecoveryReplicaFailbackActionRunStrategy extends AbstractSiteRecoveryActionRunStrategy {

	@Autowired
	private GenericResolver gr;

	@PostConstruct
	private void init() {
		// The cast fails at startup if the bean named by beanName is not a
		// SiteRecoveryActionRunStrategy.
		jobRunnerService.registerAction(SiteRecoveryAction.TYPE.PROXMOX_FAILBACK, (SiteRecoveryActionRunStrategy) beanFactory.getBean(this.beanName));
	}

	@Override
	public GetSiteRecoveryActionActionsResponse getActions(JobRunContext jobRunContext) {
		// Created once and placed in both the main and post lists, so the post phase refers to the
		// same instance the main phase ran.
		ActionRun manageTransporterLoadByActionFailback = create("SiteRecoveryManageFailbackTransporterLoad");
		ActionRun recoveryVmRefreshInaccessibleTransporter = create("SiteRecoveryRefreshInaccessibleTransporter");

		// Loaded per call from the execution id in the run context.
		JobExecution settingsValuesRepo = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

		// Both branches build the same three main steps in the same order and the same single post
		// step, so the flag does not change what this method returns.
		if (settingsValuesRepo.isTestSiteRecovery()) {
			return new GetSiteRecoveryActionActionsResponse(
					CollectionUtils.arl(new SupportsMainSiteRecoveryActionRun[] {
							(SupportsMainSiteRecoveryActionRun) manageTransporterLoadByActionFailback,
							(SupportsMainSiteRecoveryActionRun) recoveryVmRefreshInaccessibleTransporter,
							(SupportsMainSiteRecoveryActionRun) create("RunSiteRecoveryActionItems")

					}),
					CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[] {
							(SupportsPostSiteRecoveryActionRun) manageTransporterLoadByActionFailback
					}));
		} else {
			return new GetSiteRecoveryActionActionsResponse(
					CollectionUtils.arl(new SupportsMainSiteRecoveryActionRun[] {
							(SupportsMainSiteRecoveryActionRun) manageTransporterLoadByActionFailback,
							(SupportsMainSiteRecoveryActionRun) recoveryVmRefreshInaccessibleTransporter,
							(SupportsMainSiteRecoveryActionRun) create("RunSiteRecoveryActionItems")

					}),
					CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[] {
							(SupportsPostSiteRecoveryActionRun) manageTransporterLoadByActionFailback
					}));
		}
	}
}
