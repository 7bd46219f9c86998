/*
 * Builds a FiJob repository event that reports an action together with a locked activity and a
 * member repository's path. Both the title and the text name the FiJob repository by vid and name.
 * lParam holds the FiJob repository id and rParam comes from AbstractFiJobRepositoryEvent, and the
 * two getters simply expose them.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * This event does not support jobs.
 */
@EventObject(uuid = "2C9050823D0C9C3E013D0C9C3E8FI001",
        id = "fijr001",
        supportsJobs = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class FiJobRepository001Error extends AbstractFiJobRepositoryEvent {

    public FiJobRepository001Error(ACTION_TYPE actionType,
            BackupRepository fiJobBr,
            BackupRepository memberRepo,
            String lockedActivity) {
        // getAction is inherited and turns the action type into the text used in both the title
        // and the description.
        String action = getAction(actionType);
        String fiJobBrVid = InventoryTypeService.toVid(fiJobBr);
        String fiJobBrName = fiJobBr.getName();
        setL7Title("event.fi.job.repo.fijr001.title", action, fiJobBrVid, fiJobBrName);
        setL7Description("event.fi.job.repo.fijr001.text", action, lockedActivity, memberRepo.getPath(), fiJobBrVid, fiJobBrName);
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
