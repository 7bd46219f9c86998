package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to stop a running federated repository migration.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class StopMigrateFederatedRepositoryRequest extends AsyncSupportedRequest {
    private BackupRepository backupRepository;
    private BackupObject backupObject;
    private String uuid;
}
