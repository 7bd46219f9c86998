package com.company.product.services.backup.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * A maintenance run (self-healing, verification or space reclaim) of a repository, registered so that a user can follow and stop it.
 */
public class MaintenanceOperation extends Operation {

    public MaintenanceOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
