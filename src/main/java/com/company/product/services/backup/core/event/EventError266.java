package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when a repository repair found the repository corrupted.
 */
@EventObject(uuid = "211073C16C01494AB973D8BC49E95ADB",
        id = "error266",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError266 extends AbstractRepositoryEvent {

    public EventError266(BackupRepository br) {
        setL7Title("notification.error266.title", br.getName());
        setL7Description("notification.error266.text", InventoryTypeService.toVid(br), br.getName());
        lParam = br.getId();
    }
}
