package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The backup objects collected for a bulk removal.
 */
@Data
@Accessors(chain = true)
public class CollectBackupObjectRemoveListResponse {
    private List<BackupObject> backups;

    public CollectBackupObjectRemoveListResponse(List<BackupObject> backups) {
        this.backups = backups;
    }
}
