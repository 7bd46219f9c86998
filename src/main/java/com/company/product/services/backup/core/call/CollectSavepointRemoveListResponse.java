package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The savepoints collected for a bulk removal, by backup object, and how many of them are not corrupted.
 */
@Data
@Accessors(chain = true)
public class CollectSavepointRemoveListResponse {
    private Map<BackupObject, List<Savepoint>> savepoints;
    private int uncorruptedSavepointCount;

    public CollectSavepointRemoveListResponse(Map<BackupObject, List<Savepoint>> savepoints, int uncorruptedSavepointCount) {
        this.savepoints = savepoints;
        this.uncorruptedSavepointCount = uncorruptedSavepointCount;
    }
}
