package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.RenderingUtils;

/**
 * Raised when the free space of a repository falls below the configured number of bytes.
 */
@EventObject(uuid = "47041B262E99DBFA56613751B40CA827",
        id = "error22",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError22 extends AbstractRepositoryEvent {

    public EventError22(BackupRepository br, Long minFreeSpaceBytes) {
        setL7Title("notification.error22.title", br.getName());
        setL7Description("notification.error22.text", InventoryTypeService.toVid(br), br.getName(), RenderingUtils.prettyBytes(minFreeSpaceBytes));
        lParam = br.getId();
    }
}
