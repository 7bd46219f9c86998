package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Reported when the pending changes of a repository were rolled back.
 */
@EventObject(uuid = "2866787802345FB25B672984ADB298C3",
        id = "br.rollback.update",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BackupRepositoryRollbackUpdateEvent extends AbstractRepositoryEvent {

    public BackupRepositoryRollbackUpdateEvent(BackupRepository br) {
        setL7Title("event.br.rollback.update.title", br.getName());
        setL7Description("event.br.rollback.update.text", InventoryTypeService.toVid(br), br.getName());
        lParam = br.getId();
    }
}
