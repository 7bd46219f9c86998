package com.company.product.services.util.configuration.call;

import com.company.product.services.backup.repository.model.BackupRepository;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One repository as the product configuration reports it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RepositoryInfoResponse {

    private BackupRepository.DATA_STORAGE_TYPE dataStorageType;
    private boolean generic;
    private boolean saas;
    private boolean supportFederatedRepo;
}
