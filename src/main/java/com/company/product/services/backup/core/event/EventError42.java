package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when a repository could not be detached.
 */
@EventObject(uuid = "78D0DF8C18DFBB786A769F95B4061667",
        id = "error42",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError42 extends AbstractRepositoryEvent {

    public EventError42(BackupRepository br, Throwable t) {
        setL7Title("notification.error42.title", br.getName());
        setL7Description("notification.error42.text", InventoryTypeService.toVid(br), br.getName(), getReason(t));
        lParam = br.getId();
    }
}
