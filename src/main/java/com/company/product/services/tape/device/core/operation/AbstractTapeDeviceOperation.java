package com.company.product.services.tape.device.core.operation;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.tape.core.operation.AbstractTapeOperation;

/**
 * Base of the operations on a tape device (library or standalone drive).
 */
public abstract class AbstractTapeDeviceOperation extends AbstractTapeOperation {

    /**
     * A progress listener for a new activity; its progress, 0 to 100, is kept by the listener
     * for the activity's operation to report.
     */
    protected ProgressListener getProgressListener() {
        return ProgressListener.create(0, 100, null);
    }
}
