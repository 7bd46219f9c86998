package com.company.product.services.backup.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * An attach or detach of a backup repository, registered so that a user can follow and stop it.
 */
public class AttachDetachOperation extends Operation {

    public AttachDetachOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
