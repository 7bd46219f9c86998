package com.company.product.hypervisors.vmware.job.run.action.siteRecovery.dataCopy;

import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * VMware base for site recovery data-copy actions: the VMware services they share.
 */
public abstract class AbstractDataCopyVmware extends AbstractDataCopy {

    @Autowired
    protected VmwareDiscoveryService vmwareDiscoveryService;

    @Autowired
    protected VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    /**
     * When the differential mode state says not to retry after this run, logs the tracking failure
     * (CBT) and clears the retry flag on the response. The action state must hold a
     * GetDifferentialModeResponse.
     */
    protected void prohibitRetryOnDifferentialError(RunSiteRecoveryActionItemContext context, RunDataCopyResponse response) {
        GetDifferentialModeResponse differentialModeResponse = context.getActionState(GetDifferentialModeResponse.class);
        if (differentialModeResponse.isDoNotRetryAfterRun()) {
            alerter.l7info("vmware.services.jobrunner.site.recovery.action.data.copy.cbt.fail");
            response.setRetry(false);
        }
    }
}
