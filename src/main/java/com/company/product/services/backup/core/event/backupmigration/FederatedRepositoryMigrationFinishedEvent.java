package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.services.backup.core.event.AbstractRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.utils.RenderingUtils;

import lombok.Getter;

/**
 * Reported when the migration of a federated repository member finished.
 */
@EventObject(uuid = "71181C7B9D39D4FE5102B13FCBE81750",
        id = "br.migrate.finished",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class FederatedRepositoryMigrationFinishedEvent extends AbstractRepositoryEvent {

    @Getter
    private final String uuid;

    public FederatedRepositoryMigrationFinishedEvent(BackupRepository br, String uuid, int durationSeconds) {
        setL7Title("event.federated.br.migrate.finished.title", br.getName());
        setL7Description("event.federated.br.migrate.finished.text", br.getName(), RenderingUtils.prettySeconds(durationSeconds));
        lParam = br.getId();
        this.uuid = uuid;
    }
}
