/*
 * Builds a repository event, marked supportsJobs = false, that links a repository, the name of its
 * transporter host and a member repository's path. The title names the repository by vid and name.
 * The description names the host and the member path, and lParam holds the repository id.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "E0F558DB0CE24427B3BC8B8C95A887C2",
        id = "fijr008",
        supportsJobs = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class FiJobRepository008Error extends AbstractFiJobRepositoryEvent {
    public FiJobRepository008Error(BackupRepository fiJobBr, BackupRepository memberRepo) {
        String fiJobBrVid = InventoryTypeService.toVid(fiJobBr);
        String fiJobBrName = fiJobBr.getName();
        // fiJobBr must have a transporter host, because its name is read without a null check.
        // Unlike fijr006, this class uses getName and getPath rather than the desired values.
        String transporterName = fiJobBr.getTransporterHost().getName();
        setL7Title("event.fi.job.repo.fijr008.title",
                fiJobBrVid, fiJobBrName);
        setL7Description("event.fi.job.repo.fijr008.text", transporterName,
                memberRepo.getPath());
        // Only the fiJobBr id is kept; memberRepo appears only through its path text.
        lParam = fiJobBr.getId();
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
