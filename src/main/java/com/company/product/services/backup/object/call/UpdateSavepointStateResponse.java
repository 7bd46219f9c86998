package com.company.product.services.backup.object.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The backup object whose savepoint states were updated, and its savepoints that were not found.
 */
@Data
@Accessors(chain = true)
public class UpdateSavepointStateResponse {
    private BackupObject backupObject;
    private List<Savepoint> notFoundSavepoints;

    public UpdateSavepointStateResponse(BackupObject backupObject, List<Savepoint> notFoundSavepoints) {
        this.backupObject = backupObject;
        this.notFoundSavepoints = notFoundSavepoints;
    }
}
