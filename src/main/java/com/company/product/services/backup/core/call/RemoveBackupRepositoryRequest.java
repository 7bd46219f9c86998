package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Lombok generates setters that return this, so calls can be chained. destroy starts as true, so
 * data is destroyed unless a caller sets it false.
 */
@Data
@Accessors(chain = true)
public class RemoveBackupRepositoryRequest extends AsyncSupportedRequest {
    /**
     * The {@link BackupRepository} to remove
     */
    private BackupRepository backupRepository;

    /**
     * The ID that the federated repository must have
     */
    private Long expectedFederatedRepositoryId;

    /**
     * The flag indicating whether data should be destroyed or preserved
     */
    private boolean destroy = true;
}
