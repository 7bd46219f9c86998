package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Hyper-V base for data-copy actions: the Hyper-V services they share, the quiescing service for
 * application-aware copies, and retry suppression on differential (RCT) errors.
 */
public abstract class AbstractDataCopyHyperv extends AbstractDataCopy {

    @Autowired
    protected HypervDiscoveryService hypervDiscoveryService;
    @Autowired
    protected HypervPluginDtoHelperService hypervPluginDtoHelperService;
    @Autowired
    protected QuiescingService quiescingService;

    /**
     * When the differential mode state says not to retry after this run, logs the tracking failure
     * and clears the retry flag on the response. The context must hold a
     * GetDifferentialModeResponse.
     */
    protected void prohibitRetryOnDifferentialError(JobObjectRunContext context, RunDataCopyResponse response) {
        GetDifferentialModeResponse differentialModeResponse = context.getActionState(GetDifferentialModeResponse.class);
        if (differentialModeResponse.isDoNotRetryAfterRun()) {
            alerter.l7info("hyperv.services.jobrunner.jo.action.data.copy.cbt.fail");
            response.setRetry(false);
        }
    }
}
