package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to remove many backup objects.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class RemoveBulkBackupObjectsRequest extends AsyncSupportedRequest {
    private List<BackupObject> backupObjects;

    public RemoveBulkBackupObjectsRequest(List<BackupObject> backupObjects) {
        this.backupObjects = backupObjects;
    }
}
