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
 * Raised when a transporter cannot write to a repository during a backup migration.
 */
@EventObject(uuid = "82EE5631CD2B0EF936709EFAE99C851D",
        id = "br.migrate.bm016",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BackupMigrationError16 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static final Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public BackupMigrationError16(BackupRepository br, BackupObject bo, TransporterHost transporter, BackupRepository repository) {
        setL7Title("event.federated.br.migrate.bm016.title", bo.getName(), br.getName());
        setL7Description("event.federated.br.migrate.bm016.text", bo.getName(), br.getName(), transporter == null ? "" : transporter.getName(), repository == null ? "" : repository.getName());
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
