package com.company.product.hypervisors.proxmox.job.run.strategy.siteRecovery;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionItemActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.AbstractSiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Each item of a start or stop VM action has its VM powered on or off, as the action's type asks.
 */
@Component("SiteRecoveryProxmoxStartStopVmActionItemRunStrategy")
public class SiteRecoveryStartStopVmActionItemRunStrategy extends AbstractSiteRecoveryActionItemRunStrategy {

	@PostConstruct
	private void init() {
		// Registers the container-managed bean under both types; the action strategy registers the
		// same types through registerAction.
		jobRunnerService.register(SiteRecoveryAction.TYPE.PROXMOX_START_VM, (SiteRecoveryActionItemRunStrategy) beanFactory.getBean(beanName));
		jobRunnerService.register(SiteRecoveryAction.TYPE.PROXMOX_STOP_VM, (SiteRecoveryActionItemRunStrategy) beanFactory.getBean(beanName));
	}

	@Override
	public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext context) {
		return new GetSiteRecoveryActionItemActionsResponse(
				CollectionUtils.arl((SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryProxmoxStartStopVm")),
				CollectionUtils.arl(new SupportsPostSiteRecoveryActionItemRun[0]));
	}
}
