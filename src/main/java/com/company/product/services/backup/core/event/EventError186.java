package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when backups of a repository are missing from it.
 */
@EventObject(uuid = "EE6346377AC321405E9FD0C0FD694F29",
        id = "error186",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError186 extends AbstractRepositoryEvent {

    public EventError186(int notFoundCount, BackupRepository br) {
        setL7Title("notification.error186.title", br.getName());
        setL7Description("notification.error186.text", notFoundCount, InventoryTypeService.toVid(br), br.getName());
        lParam = br.getId();
    }
}
