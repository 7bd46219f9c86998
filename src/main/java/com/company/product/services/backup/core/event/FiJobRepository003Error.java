/*
 * Builds a FiJob repository event about one member repository, giving its path in the description
 * and naming the FiJob repository by vid and name in both texts. Unlike the fijr001 and fijr002
 * events, no action type is involved. getLParam returns the FiJob repository id set here, and
 * getRParam returns the inherited rParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * This event does not support jobs.
 */
@EventObject(uuid = "2C9050823D0C9C3E013D0C9C3E8FI003",
        id = "fijr003",
        supportsJobs = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class FiJobRepository003Error extends AbstractFiJobRepositoryEvent {

    // Both repositories must be non-null, since getName and getPath are called on them directly.
    public FiJobRepository003Error(BackupRepository fiJobBr, BackupRepository memberRepo) {
        String fiJobBrVid = InventoryTypeService.toVid(fiJobBr);
        String fiJobBrName = fiJobBr.getName();
        setL7Title("event.fi.job.repo.fijr003.title", fiJobBrVid, fiJobBrName);
        setL7Description("event.fi.job.repo.fijr003.text", memberRepo.getPath(), fiJobBrVid, fiJobBrName);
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
