package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.RenderingUtils;

/**
 * Reported when a repository was detached.
 */
@EventObject(uuid = "17AEC6A0419E26576CE25449F8F3668A",
        id = "br.detached",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BackupRepositoryDetachedEvent extends AbstractRepositoryEvent {

    public BackupRepositoryDetachedEvent(BackupRepository br, int durationSeconds) {
        setL7Title("event.br.detached.title", br.getName());
        setL7Description("event.br.detached.text", InventoryTypeService.toVid(br), br.getName(), RenderingUtils.prettySeconds(durationSeconds));
        lParam = br.getId();
    }
}
