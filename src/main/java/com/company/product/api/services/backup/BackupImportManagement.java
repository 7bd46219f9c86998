package com.company.product.api.services.backup;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.ImportRepositorySessionDto;
import com.company.product.api.services.backup.dto.ImportRepositorySessionStateDto;

/**
 * Remote API that imports an existing backup repository.
 */
public interface BackupImportManagement {

    ImportRepositorySessionDto beginImport(BackupRepositoryDto instance) throws BackupImportManagementException;

    ImportRepositorySessionDto beginImportWithLockTakeover(BackupRepositoryDto instance, String failedSessionUuid) throws BackupImportManagementException;

    ImportRepositorySessionStateDto getImportState(String sessionUuid) throws BackupImportManagementException;

    void completeImport(String sessionUuid, ApiConstants.IMPORT_EXPIRED_RECOVERY_POINT_ACTION action) throws BackupImportManagementException;

    void cancelImport(String sessionUuid) throws BackupImportManagementException;
}
