package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Reported when an update of a repository has started.
 */
@EventObject(uuid = "4A594F25DBF5BB2DBF496FA670F82F6C",
        id = "br.update.started",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BackupRepositoryUpdateStartedEvent extends AbstractRepositoryEvent {

    public BackupRepositoryUpdateStartedEvent(BackupRepository br) {
        setL7Title("event.br.update.started.title", br.getName());
        setL7Description("event.br.update.started.text", InventoryTypeService.toVid(br), br.getName());
        lParam = br.getId();
    }
}
