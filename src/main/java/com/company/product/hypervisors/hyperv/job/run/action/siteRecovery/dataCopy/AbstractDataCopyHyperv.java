package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Hyper-V base for site recovery data-copy actions: the quiescing service for application-aware
 * copies and retry suppression on differential (RCT) errors.
 */
public abstract class AbstractDataCopyHyperv extends AbstractDataCopy {

	@Autowired
	protected QuiescingService quiescingService;

	/**
	 * When the differential mode state says not to retry after this run, logs the tracking failure
	 * and clears the retry flag on the response. The action state must hold a
	 * GetDifferentialModeResponse.
	 */
	protected void prohibitRetryOnDifferentialError(RunSiteRecoveryActionItemContext context, RunDataCopyResponse response) {
		GetDifferentialModeResponse differentialModeResponse = context.getActionState(GetDifferentialModeResponse.class);
		if (differentialModeResponse.isDoNotRetryAfterRun()) {
			alerter.l7info("hyperv.services.jobrunner.site.recovery.action.data.copy.cbt.fail");
			response.setRetry(false);
		}
	}
}
