package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Raised when a transporter lost its connection during a backup migration.
 */
@EventObject(uuid = "6D5131A1027CF793722A7D1BD50693B4",
        id = "br.migrate.bm017",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BackupMigrationError17 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static final Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public BackupMigrationError17(BackupRepository br, BackupObject bo, TransporterHost transporter) {
        setL7Title("event.federated.br.migrate.bm017.title", bo.getName(), br.getName());
        setL7Description("event.federated.br.migrate.bm017.text", bo.getName(), br.getName(), transporter == null ? "" : transporter.getName());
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
