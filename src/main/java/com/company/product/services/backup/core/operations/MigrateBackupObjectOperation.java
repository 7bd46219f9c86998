package com.company.product.services.backup.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * The migration of one backup object between members of a federated repository, registered so that a user can follow and stop it.
 */
public class MigrateBackupObjectOperation extends Operation {

    public MigrateBackupObjectOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
