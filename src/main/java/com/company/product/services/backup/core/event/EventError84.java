package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when a repository is found inconsistent; the text tells whether self-healing will run.
 */
@EventObject(uuid = "AAA9A0BE49336F2D4D45351AAF1317B1",
        id = "error84",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError84 extends AbstractRepositoryEvent {

    public EventError84(BackupRepository br, Boolean selfHealEnabled) {
        setL7Title("notification.error84.title", br.getName());
        setL7Description(Boolean.TRUE.equals(selfHealEnabled) ? "notification.error84.text.self.heal" : "notification.error84.text", InventoryTypeService.toVid(br), br.getName());
        lParam = br.getId();
    }
}
