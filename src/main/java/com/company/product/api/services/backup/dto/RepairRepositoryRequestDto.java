package com.company.product.api.services.backup.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Parameters of a request to repair repository.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RepairRepositoryRequestDto {

    private Long repositoryId;
    private Long backupObjectId;
    private boolean overwriteRepositoryMetadata;
    private boolean overwriteRecoveredBackupObject;
    private boolean deleteNonRecoverableObject;
    private boolean verifyBackupObject;
}
