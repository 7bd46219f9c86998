/*
 * Shared base for the Proxmox data copy actions, adding Proxmox discovery, DTO helper and settings
 * beans to AbstractDataCopy along with two helpers that subclasses call while running a copy.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.service.differential.call.GetDifferentialModeResponse;
import com.company.product.services.settings.core.SettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractDataCopyProxmox  extends AbstractDataCopy {

    @Autowired
    protected ProxmoxDiscoveryService proxmoxDiscoveryService;
    @Autowired
    protected ProxmoxPluginDtoHelperService proxmoxPluginDtoHelperService;
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Reads the differential mode state that an earlier action stored in the job object context.
     * If that state says not to retry after this run, it logs an info alert and clears the
     * response's retry flag, so a differential tracking failure is not retried. The state is used
     * without a null check, so it must already be in the context.
     */
    protected void prohibitRetryOnDifferentialError(JobObjectRunContext context, RunDataCopyResponse response) {
        GetDifferentialModeResponse differentialModeResponse = context.getActionState(GetDifferentialModeResponse.class);
        if (differentialModeResponse.isDoNotRetryAfterRun()) {
            alerter.l7info("proxmox.services.jobrunner.jo.action.data.copy.cbt.fail");
            response.setRetry(false);
        }
    }

    /**
     * Reads the root API behavior setting as a PROXMOX_API_BEHAVIOR enum, passing NORMAL as the
     * default value.
     */
    protected JobConstants.PROXMOX_API_BEHAVIOR getProxmoxApiBehavior() {
        return settingsService.getEnumValue("system.proxmox.job.root.api.behavior",  JobConstants.PROXMOX_API_BEHAVIOR.NORMAL, JobConstants.PROXMOX_API_BEHAVIOR.class);
    }
}
