package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to repair a backup repository.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class RepairBackupRepositoryRequest extends AsyncSupportedRequest {
    private BackupRepository br;
    private boolean overwriteRepositoryMetadata;
    private boolean overwriteRecoveredBackupObject;
    private boolean deleteNonRecoverableObjects;

    public RepairBackupRepositoryRequest(BackupRepository br, boolean overwriteRepositoryMetadata, boolean overwriteRecoveredBackupObject, boolean deleteNonRecoverableObjects) {
        this.br = br;
        this.overwriteRepositoryMetadata = overwriteRepositoryMetadata;
        this.overwriteRecoveredBackupObject = overwriteRecoveredBackupObject;
        this.deleteNonRecoverableObjects = deleteNonRecoverableObjects;
    }
}
