package com.company.product.services.autoupdate.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * A step of the product update registered as the one running update operation, so that a user can follow and
 * stop it.
 */
public class AutoUpdateOperation extends Operation {

    public AutoUpdateOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
