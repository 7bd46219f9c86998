package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.RenderingUtils;

/**
 * Reported when a repository was attached.
 */
@EventObject(uuid = "C01E60EE1E5FED7135268925A67867B7",
        id = "br.attached",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BackupRepositoryAttachedEvent extends AbstractRepositoryEvent {

    public BackupRepositoryAttachedEvent(BackupRepository br, int durationSeconds) {
        setL7Title("event.br.attached.title", br.getName());
        setL7Description("event.br.attached.text", InventoryTypeService.toVid(br), br.getName(), RenderingUtils.prettySeconds(durationSeconds));
        lParam = br.getId();
    }
}
