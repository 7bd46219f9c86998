package com.company.product.services.job.run.processing.service.transporterDetection;

/**
 * Wraps any failure of transporter selection.
 */
public class TransporterSelectionException extends Exception {

    public TransporterSelectionException(Throwable cause) {
        super(cause);
    }
}
