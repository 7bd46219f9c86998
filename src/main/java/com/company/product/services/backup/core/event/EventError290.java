package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when a backup object repair found the backup corrupted.
 */
@EventObject(uuid = "5236FB7A396B79FA71D8D854226DA215",
        id = "error290",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError290 extends AbstractRepositoryEvent {

    public EventError290(BackupRepository br, BackupObject bo) {
        setL7Title("notification.error290.title", bo.getName());
        setL7Description("notification.error290.text", InventoryTypeService.toVid(bo), bo.getName(), InventoryTypeService.toVid(br), br.getName());
        lParam = br.getId();
    }
}
