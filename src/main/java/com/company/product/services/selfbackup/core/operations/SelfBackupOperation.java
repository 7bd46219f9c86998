package com.company.product.services.selfbackup.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * The registered operation of a running backup of the product, by which a stop request finds it.
 */
public class SelfBackupOperation extends Operation {

    public SelfBackupOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
