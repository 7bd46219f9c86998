/*
 * Builds a job-scoped event naming a job and one transporter host, with title and description
 * filled from message keys. The job id goes into the inherited lParam, which getLParam returns.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "2C9050823D0C9C3E013D0C9C3E8FI005",
        id = "fijr005",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class FiJobRepository005Error extends AbstractFiJobRepositoryEvent {

    public FiJobRepository005Error(Job job, TransporterHost transporterHost) {
        setL7Title("event.fi.job.repo.fijr005.title", job.getName());
        // transporterHost must be non-null, since both its vid and its name are read here.
        setL7Description("event.fi.job.repo.fijr005.text", InventoryTypeService.toVid(transporterHost),
                transporterHost.getName());
        // rParam is not assigned in this class, so getRParam returns whatever the base class
        // holds.
        lParam = job.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

}
