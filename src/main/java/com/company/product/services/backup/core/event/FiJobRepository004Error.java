/*
 * Builds a job-scoped event about a problem involving a job's backup repository, that repository's
 * transporter host and a given path. The constructor fills the title and description from message
 * keys plus arguments. It stores the job id in the inherited lParam. getLParam exposes that id,
 * and getRParam exposes the inherited rParam, which is never set here.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "2C9050823D0C9C3E013D0C9C3E8FI004",
        id = "fijr004",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class FiJobRepository004Error extends AbstractFiJobRepositoryEvent {

    public FiJobRepository004Error(Job job, BackupRepository backupRepository, String repoPath) {
        // The host is read from the repository rather than passed in, so the repository must carry
        // a transporter host; both its vid and its name are dereferenced below.
        TransporterHost transporterHost = backupRepository.getTransporterHost();
        setL7Title("event.fi.job.repo.fijr004.title", job.getName());
        setL7Description("event.fi.job.repo.fijr004.text", InventoryTypeService.toVid(transporterHost),
                transporterHost.getName(), InventoryTypeService.toVid(backupRepository), backupRepository.getName(),
                repoPath);
        // lParam holds the job id, not the repository id, unlike the fijr006 to fijr008 events.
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
