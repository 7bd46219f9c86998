package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

import lombok.Getter;

/**
 * Reported when the migration of a federated repository member was stopped.
 */
@EventObject(uuid = "B44777949A891B778E285BA9BF1771D8",
        id = "br.migrate.stopped",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING})
public class FederatedRepositoryMigrationStoppedEvent extends AbstractRepositoryEvent {

    @Getter
    private final String uuid;

    public FederatedRepositoryMigrationStoppedEvent(BackupRepository br, String uuid, int durationSeconds) {
        setL7Title("event.federated.br.migrate.stopped.title", br.getName());
        setL7Description("event.federated.br.migrate.stopped.text", br.getName(), RenderingUtils.prettySeconds(durationSeconds));
        lParam = br.getId();
        this.uuid = uuid;
    }
}
