package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when recovery points of a backup could not be removed from its repository.
 */
@EventObject(uuid = "73D58E6751CDC125F85AC4779D29C4AD",
        id = "error77",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError77 extends AbstractRepositoryEvent {

    public EventError77(BackupRepository br, BackupObject bo) {
        setL7Title("notification.error77.title", bo.getName());
        setL7Description("notification.error77.text", InventoryTypeService.toVid(bo), bo.getName(), InventoryTypeService.toVid(br), br.getName());
        lParam = br.getId();
    }
}
