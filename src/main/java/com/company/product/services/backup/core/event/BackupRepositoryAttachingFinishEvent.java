package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Reported when an attach operation on a repository has ended, whatever its outcome.
 */
@EventObject(uuid = "98D4DCD768D8284A1FC6B336A6C50E90",
        id = "br.attaching.finish",
        isTransient = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BackupRepositoryAttachingFinishEvent extends AbstractRepositoryEvent {

    /**
     * The repository whose attach ended, for the listeners that follow up on it.
     */
    private final transient BackupRepository br;

    public BackupRepositoryAttachingFinishEvent(BackupRepository br) {
        this.br = br;
        setL7Title("event.br.attaching.finish.title", br.getName());
        setL7Description("event.br.attaching.finish.text", InventoryTypeService.toVid(br), br.getName());
        lParam = br.getId();
    }

    public BackupRepository getBr() {
        return br;
    }
}
