package com.company.product.services.backup.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * A repair of a backup repository, registered so that a user can follow and stop it.
 */
public class RepairOperation extends Operation {

    public RepairOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
