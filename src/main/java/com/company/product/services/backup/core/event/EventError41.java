package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when a repository could not be attached.
 */
@EventObject(uuid = "3B900CE202C6CAFAF2EB7977782D8E8F",
        id = "error41",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError41 extends AbstractRepositoryEvent {

    public EventError41(BackupRepository br, Throwable t) {
        setL7Title("notification.error41.title", br.getName());
        setL7Description("notification.error41.text", InventoryTypeService.toVid(br), br.getName(), getReason(t));
        lParam = br.getId();
    }
}
