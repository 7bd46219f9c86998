/*
 * Shared base for the Proxmox site recovery data copy actions. It injects the settings service and
 * gives subclasses two helpers: one checks a finished data copy call against the stored
 * differential mode result, and one reads the API behavior setting used when building plugin
 * calls.
 */
package com.company.product.hypervisors.proxmox.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.settings.core.SettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractDataCopyProxmox extends AbstractDataCopy {

	@Autowired
	@Qualifier("SettingsService")
	protected SettingsService settingsService;

	/**
	 * Reads the differential mode result stored earlier in the action item's state. When it says
	 * not to retry after a run, this logs an info alert and turns retry off; otherwise the
	 * response is left unchanged.
	 */
	protected void prohibitRetryOnDifferentialError(RunSiteRecoveryActionItemContext context, RunDataCopyResponse response) {
		GetDifferentialModeResponse differentialModeResponse = context.getActionState(GetDifferentialModeResponse.class);
		if (differentialModeResponse.isDoNotRetryAfterRun()) {
			alerter.l7info("proxmox.services.jobrunner.site.recovery.action.data.copy.cbt.fail");
			response.setRetry(false);
		}
	}

	protected JobConstants.PROXMOX_API_BEHAVIOR getProxmoxApiBehavior() {
		// NORMAL is passed as the default, and the enum class is passed so the stored setting maps
		// to a PROXMOX_API_BEHAVIOR constant.
		return settingsService.getEnumValue("system.proxmox.job.root.api.behavior", JobConstants.PROXMOX_API_BEHAVIOR.NORMAL,
				JobConstants.PROXMOX_API_BEHAVIOR.class);
	}
}
