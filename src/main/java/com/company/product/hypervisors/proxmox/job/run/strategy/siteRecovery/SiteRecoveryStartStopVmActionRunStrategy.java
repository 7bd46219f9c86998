package com.company.product.hypervisors.proxmox.job.run.strategy.siteRecovery;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.AbstractSiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * The start and stop VM actions run their items alone: they copy no data, so they take no
 * transporters.
 */
@Component("ProxmoxSiteRecoveryStartStopVmActionRunStrategy")
public class SiteRecoveryStartStopVmActionRunStrategy extends AbstractSiteRecoveryActionRunStrategy {

	@PostConstruct
	private void init() {
		// Registers the container-managed bean under both types; the item strategy registers the
		// same types through register.
		jobRunnerService.registerAction(SiteRecoveryAction.TYPE.PROXMOX_START_VM, (SiteRecoveryActionRunStrategy) beanFactory.getBean(beanName));
		jobRunnerService.registerAction(SiteRecoveryAction.TYPE.PROXMOX_STOP_VM, (SiteRecoveryActionRunStrategy) beanFactory.getBean(beanName));
	}

	@Override
	public GetSiteRecoveryActionActionsResponse getActions(JobRunContext context) {
		return new GetSiteRecoveryActionActionsResponse(
				CollectionUtils.arl((SupportsMainSiteRecoveryActionRun) create("RunSiteRecoveryActionItems")),
				CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[0]));
	}
}
