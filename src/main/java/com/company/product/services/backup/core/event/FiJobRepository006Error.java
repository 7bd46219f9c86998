/*
 * Builds a repository event, marked supportsJobs = false, that names a member repository path
 * under a repository. Unlike the job variants, it reads the desired name and desired path values.
 * It keys the event by the repository id in lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "2C9050823D0C9C3E013D0C9C3E8FI006",
        id = "fijr006",
        supportsJobs = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class FiJobRepository006Error extends AbstractFiJobRepositoryEvent {
    public FiJobRepository006Error(BackupRepository fiJobBr, BackupRepository memberRepo) {
        // The title and the description both use getNameDesired for fiJobBr, and memberRepo
        // contributes only getPathDesired.
        setL7Title("event.fi.job.repo.fijr006.title", fiJobBr.getNameDesired());
        setL7Description("event.fi.job.repo.fijr006.text", memberRepo.getPathDesired(),
                InventoryTypeService.toVid(fiJobBr), fiJobBr.getNameDesired());
        // lParam carries the fiJobBr id; memberRepo supplies no identifier to the event.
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
