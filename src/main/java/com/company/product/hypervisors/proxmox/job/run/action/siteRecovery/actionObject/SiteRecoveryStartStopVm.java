package com.company.product.hypervisors.proxmox.job.run.action.siteRecovery.actionObject;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.ManageTargetVmPowerState;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Start or stop VM action of a site recovery job: powers the VM of the item (the source of the
 * action object) on for a start action and off for a stop action, through the hypervisor discovery
 * service. A VM already in that power state is skipped.
 */
@Component("SiteRecoveryProxmoxStartStopVm")
@Scope("prototype")
public class SiteRecoveryStartStopVm extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {

	@Autowired
	private ManageTargetVmPowerState manageTargetVmPowerState;

	@Override
	public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
		try {
			boolean powerOn = request.getSiteRecoveryActionWithDetails().getType() == SiteRecoveryAction.TYPE.PROXMOX_START_VM;
			return manageTargetVmPowerState.changePowerState(request.getSiteRecoveryObject().getSourceVid(), powerOn)
					? RunSiteRecoveryActionItemResponse.succeeded() : RunSiteRecoveryActionItemResponse.skipped();
		} catch (Throwable t) {
			alerter.error(t);
			return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
		}
	}
}
