package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when a repository could not be removed.
 */
@EventObject(uuid = "F303FB3D778DBF8FFC636DA3F50CE26F",
        id = "br.remove.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BackupRepositoryRemoveFailedAlarm extends AbstractRepositoryEvent {

    public BackupRepositoryRemoveFailedAlarm(BackupRepository br, String reason) {
        setL7Title("event.br.remove.failed.title", br.getName());
        setL7Description("event.br.remove.failed.text", InventoryTypeService.toVid(br), br.getName(), getReason(reason));
        lParam = br.getId();
    }
}
