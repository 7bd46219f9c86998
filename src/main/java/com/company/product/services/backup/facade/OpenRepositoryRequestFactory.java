package com.company.product.services.backup.facade;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.services.backup.core.call.OpenBackupRepositoryRequest;

/**
 * Builds the request that adds an existing repository from what the user entered.
 */
public interface OpenRepositoryRequestFactory {

    OpenBackupRepositoryRequest toOpenRequest(BackupRepositoryDto instance);
}
