package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when a backup could not be removed from its repository.
 */
@EventObject(uuid = "34290750C5DD9D6D6F16FAC9BF0E2256",
        id = "error76",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError76 extends AbstractRepositoryEvent {

    public EventError76(BackupRepository br, BackupObject bo) {
        setL7Title("notification.error76.title", bo.getName());
        setL7Description("notification.error76.text", InventoryTypeService.toVid(bo), bo.getName(), InventoryTypeService.toVid(br), br.getName());
        lParam = br.getId();
    }
}
