package com.company.product.services.backup.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * The migration of a federated repository member to the other members, registered so that a user can follow and stop it.
 */
public class MigrateRepositoryOperation extends Operation {

    public MigrateRepositoryOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
