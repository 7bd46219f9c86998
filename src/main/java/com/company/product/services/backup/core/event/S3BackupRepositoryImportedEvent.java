/*
 * Builds a persistent event for an imported S3 backup repository, naming the repository and its S3
 * storage class. Through ParameterAware it exposes lParam, fixed to the repository id at
 * construction, and rParam, the backup repository resource type uuid shared by every instance.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;

/**
 * Event that is triggered when S3 Backup Repository is imported.
 *
 */
@EventObject(uuid = "7F507A3094A846E796FA162B205568B4",
        id = "s3ia00",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR})
public class S3BackupRepositoryImportedEvent extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // Static and final, so every instance reports the same resource type uuid.
    private static final Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

    public S3BackupRepositoryImportedEvent(BackupRepository br) {
        setL7Title("event.br.imported.title");
        setL7Description("event.br.imported.text", br.getName(), storageClassLabel(br.getS3StorageClass()));
        this.lParam = br.getId();
    }

    // Turns the storage class into display text. null gives the common.na text; otherwise the enum
    // constant's name is appended to the key prefix, so a constant X looks up
    // event.br.imported.storage.class.X. Any constant added to the enum therefore needs a message
    // under that composed key.
    private static String storageClassLabel(BackupRepository.S3_STORAGE_CLASS storageClass) {
        return storageClass == null
                ? Lang.get("common.na")
                : Lang.get("event.br.imported.storage.class." + storageClass.name());
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
