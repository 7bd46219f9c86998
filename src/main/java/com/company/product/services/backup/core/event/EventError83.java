package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Warns that a repository was detached by a user and stays detached until attached again.
 */
@EventObject(uuid = "1A74CD81876287A2ECB0CF5B3E33CD78",
        id = "error83",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError83 extends AbstractRepositoryEvent {

    public EventError83(BackupRepository br) {
        setL7Title("notification.error83.title", br.getName());
        setL7Description("notification.error83.text", InventoryTypeService.toVid(br), br.getName());
        lParam = br.getId();
    }
}
