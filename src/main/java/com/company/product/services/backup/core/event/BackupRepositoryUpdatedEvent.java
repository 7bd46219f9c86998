package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.RenderingUtils;

/**
 * Reported when a repository was updated.
 */
@EventObject(uuid = "1CF07CC8A4B575C18E0CD1DE2DE52F0E",
        id = "br.updated",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BackupRepositoryUpdatedEvent extends AbstractRepositoryEvent {

    public BackupRepositoryUpdatedEvent(BackupRepository br, int durationSeconds) {
        setL7Title("event.br.updated.title", br.getName());
        setL7Description("event.br.updated.text", InventoryTypeService.toVid(br), br.getName(), RenderingUtils.prettySeconds(durationSeconds));
        lParam = br.getId();
    }
}
