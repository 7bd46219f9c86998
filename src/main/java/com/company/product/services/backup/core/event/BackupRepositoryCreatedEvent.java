package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Reported when a repository was created.
 */
@EventObject(uuid = "6DD6E3934F1F72A066CAD40F4BCC41AC",
        id = "br.created",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BackupRepositoryCreatedEvent extends AbstractRepositoryEvent {

    public BackupRepositoryCreatedEvent(BackupRepository br) {
        setL7Title("event.br.created.title", br.getName());
        setL7Description("event.br.created.text", InventoryTypeService.toVid(br), br.getName());
        lParam = br.getId();
    }
}
