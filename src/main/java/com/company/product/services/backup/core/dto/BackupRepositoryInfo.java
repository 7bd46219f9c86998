package com.company.product.services.backup.core.dto;

import com.company.product.services.backup.repository.model.BackupRepository;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Size and type of a backup repository, as collected for a support bundle.
 */
@Data
@Accessors(chain = true)
public class BackupRepositoryInfo {
    private Long capacity;
    private Long free;
    private BackupRepository.TYPE type;
    private BackupRepository.DATA_STORAGE_TYPE dataStorageType;
}
