package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Reported when the onboard repository was created or imported.
 */
@EventObject(uuid = "5F64548EAE79EE5DA8672C49A8EE23CF",
        id = "br.onboard.created",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class OnboardBackupRepositoryCreatedEvent extends AbstractRepositoryEvent {

    public OnboardBackupRepositoryCreatedEvent(BackupRepository br) {
        setL7Title("event.br.onboard.created.title", br.getName());
        setL7Description("event.br.onboard.created.text", InventoryTypeService.toVid(br), br.getName());
        lParam = br.getId();
    }
}
