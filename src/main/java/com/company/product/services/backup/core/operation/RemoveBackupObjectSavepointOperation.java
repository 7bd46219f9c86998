package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.core.exception.BackupServiceException;

import org.springframework.stereotype.Component;

/**
 * Removal of some savepoints of one backup object.
 */
@Component("RemoveBackupObjectSavepointOperation")
public class RemoveBackupObjectSavepointOperation extends AbstractRemoveBackupObjectSavepointOperation {

    public RemoveSavepointsResponse run(RemoveSavepointsRequest request) throws BackupServiceException {
        return runInternal(request, false);
    }
}
