package com.company.product.services.backup.core.event;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when a backup cannot be removed while its repository is busy.
 */
@EventObject(uuid = "41EB77180A0FF8EEB54442FB79B577CE",
        id = "error86",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError86 extends AbstractRepositoryEvent {

    public EventError86(BackupRepository br, BackupObject bo) {
        setL7Title("notification.error86.title", bo.getName());
        setL7Description("notification.error86.text", InventoryTypeService.toVid(bo), bo.getName(), InventoryTypeService.toVid(br), br.getName());
        lParam = br.getId();
    }
}
