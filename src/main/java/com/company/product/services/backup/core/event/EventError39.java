package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when the free space of a repository falls below the configured percentage.
 */
@EventObject(uuid = "A45DA8F26621C81795FBF5048BFB0C79",
        id = "error39",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError39 extends AbstractRepositoryEvent {

    public EventError39(BackupRepository br, Integer minFreeSpacePercent) {
        setL7Title("notification.error39.title", br.getName());
        setL7Description("notification.error39.text", InventoryTypeService.toVid(br), br.getName(), minFreeSpacePercent);
        lParam = br.getId();
    }
}
