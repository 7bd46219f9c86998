package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to repair a backup object.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class RepairBackupObjectRequest extends AsyncSupportedRequest {
    private BackupObject bo;
    private BackupRepository br;
    private boolean deleteNonRecoverableObjects;

    public RepairBackupObjectRequest(BackupObject bo, BackupRepository br, boolean deleteNonRecoverableObjects) {
        this.bo = bo;
        this.br = br;
        this.deleteNonRecoverableObjects = deleteNonRecoverableObjects;
    }
}
