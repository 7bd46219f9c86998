package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

import lombok.Getter;

/**
 * Reported when the migration of a federated repository member failed.
 */
@EventObject(uuid = "10BA2F8C1DA22F0B1A3487E24DDE4AC6",
        id = "br.migrate.failed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class FederatedRepositoryMigrationFailedEvent extends AbstractRepositoryEvent {

    @Getter
    private final String uuid;

    public FederatedRepositoryMigrationFailedEvent(BackupRepository br, String uuid, int durationSeconds) {
        setL7Title("event.federated.br.migrate.failed.title", br.getName());
        setL7Description("event.federated.br.migrate.failed.text", br.getName(), RenderingUtils.prettySeconds(durationSeconds));
        lParam = br.getId();
        this.uuid = uuid;
    }
}
