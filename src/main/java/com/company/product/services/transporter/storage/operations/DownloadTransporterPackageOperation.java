package com.company.product.services.transporter.storage.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * The running download of a transporter package, registered so that other threads needing the
 * same package wait for it instead of downloading it again.
 */
public class DownloadTransporterPackageOperation extends Operation {

    public DownloadTransporterPackageOperation(String uuid, String name, ProgressListener progressListener) {
        super(uuid, name, progressListener);
    }
}
