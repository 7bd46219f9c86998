package com.company.product.services.backup.core.event.backupmigration;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Raised when the target member of a backup migration has too little free space.
 */
@EventObject(uuid = "009FA1EB57E1E92DE9E690082A7B877E",
        id = "br.migrate.bm018",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BackupMigrationError18 extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static final Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public BackupMigrationError18(BackupRepository br, BackupObject bo, BackupRepository targetRepository) {
        setL7Title("event.federated.br.migrate.bm018.title", bo.getName(), br.getName());
        setL7Description("event.federated.br.migrate.bm018.text", bo.getName(), br.getName(), targetRepository == null ? "" : targetRepository.getName());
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
