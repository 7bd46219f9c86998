package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when a backup migration failed.
 */
@EventObject(uuid = "CFDBB9BCA2D433C680F9057C24FFF6E8",
        id = "br.migrate.bm012",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BackupMigrationError12 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static final Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public BackupMigrationError12(BackupRepository br, BackupObject bo, String reason) {
        setL7Title("event.federated.br.migrate.bm012.title", bo.getName(), br.getName());
        setL7Description("event.federated.br.migrate.bm012.text", bo.getName(), br.getName(), getReason(reason));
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
