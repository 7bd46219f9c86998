package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when a backup cannot be removed because its repository is not accessible.
 */
@EventObject(uuid = "D9E60E791B34A08139D5FE66091A87AF",
        id = "error44",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError44 extends AbstractRepositoryEvent {

    public EventError44(BackupRepository br, BackupObject bo) {
        setL7Title("notification.error44.title", bo.getName());
        setL7Description("notification.error44.text", InventoryTypeService.toVid(br), br.getName());
        lParam = br.getId();
    }
}
