/*
 * Carries the result of creating or updating a backup object: the object itself, the savepoints
 * that were not found, and an imported S3 storage class. Lombok @Getter generates read accessors
 * for the three fields, and no setters are declared, so they are set only by the constructor.
 */
package com.company.product.services.backup.object.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

import lombok.Getter;

@Getter
public class CreateOrUpdateBackupObjectResponse {

    private BackupObject backupObject;
    private List<Savepoint> notFoundSavepoints;
    private BackupRepository.S3_STORAGE_CLASS importedS3StorageClass;

    public CreateOrUpdateBackupObjectResponse(final BackupObject backupObject, final List<Savepoint> notFoundSavepoints,
                                              final BackupRepository.S3_STORAGE_CLASS importedS3StorageClass) {
        this.backupObject = backupObject;
        this.notFoundSavepoints = notFoundSavepoints;
        this.importedS3StorageClass = importedS3StorageClass;
    }
}
