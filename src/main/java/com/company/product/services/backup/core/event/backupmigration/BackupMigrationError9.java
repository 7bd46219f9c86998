package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when a migration cannot lock the repository or the backup because another activity holds it.
 */
@EventObject(uuid = "49D6EFBD75EF1B0D41E2E9EE434003D8",
        id = "br.migrate.bm009",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BackupMigrationError9 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static final Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public BackupMigrationError9(BackupRepository br, BackupObject bo, boolean repositoryLock, String activity) {
        setL7Title("event.federated.br.migrate.bm009.title", br.getName());
        setL7Description(repositoryLock ? "event.federated.br.migrate.bm009.text.repository" : "event.federated.br.migrate.bm009.text.backup", br.getName(), bo == null ? "" : bo.getName(), activity);
        lParam = br.getId();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
