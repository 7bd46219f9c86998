package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.hypervisor.interfaces.Storage;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to create a new backup repository; adds the data processing choices to the open request.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class CreateBackupRepositoryRequest extends OpenBackupRepositoryRequest {
    private Boolean deduplication;
    private Storage.COMPRESSION compression;
    private Boolean encryption;

    /**
     * Returns this request as its own type, so that the data processing setters can follow.
     */
    @Override
    public CreateBackupRepositoryRequest setDataStorageType(BackupRepository.DATA_STORAGE_TYPE dataStorageType) {
        super.setDataStorageType(dataStorageType);
        return this;
    }
}
