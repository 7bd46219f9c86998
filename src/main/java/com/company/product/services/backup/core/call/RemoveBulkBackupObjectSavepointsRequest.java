package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Request to remove many savepoints of several backup objects. notFound marks savepoints that the repository no longer holds.
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class RemoveBulkBackupObjectSavepointsRequest extends AsyncSupportedRequest {
    private Map<BackupObject, List<Savepoint>> savepoints;
    private boolean notFound;

    public RemoveBulkBackupObjectSavepointsRequest(Map<BackupObject, List<Savepoint>> savepoints, boolean notFound) {
        this.savepoints = savepoints;
        this.notFound = notFound;
    }
}
