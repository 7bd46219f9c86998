/*
 * Supplies the Proxmox-specific parts of the inherited site recovery step that selects and locks
 * transporters: the job types it accepts and the selection service it uses. Spring creates a fresh
 * instance for each lookup because of the prototype scope.
 */
package com.company.product.hypervisors.proxmox.job.run.action.siteRecovery;

import com.company.product.hypervisors.proxmox.job.run.action.transporter.ProxmoxTransporterSelectionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractSelectAndLockTransporters;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryProxmoxSelectAndLockTransporters")
@Scope("prototype")
public class SelectAndLockTransporters extends AbstractSelectAndLockTransporters {

    @Autowired
    protected ProxmoxTransporterSelectionService proxmoxTransporterSelectionService;

    /**
     * Fixed, shared set of four job types; the inherited logic receives exactly these through
     * getSupportedJobTypes.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.REPLICATION,
            Job.TYPE.RECOVERY_VMS,
            Job.TYPE.FLASH_BOOT);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected AbstractTransporterSelectionService getService() {
        // Returns the injected Proxmox selection service, so transporter selection for this step
        // runs against Proxmox inventory.
        return proxmoxTransporterSelectionService;
    }
}
