package com.company.product.hypervisors.hyperv.transporter.core;

/**
 * Failure to manage the transporter of a Hyper-V host.
 */
public class HypervTransporterHostServiceException extends Exception {

    public HypervTransporterHostServiceException(String message) {
        super(message);
    }

    public HypervTransporterHostServiceException(Throwable cause) {
        super(cause);
    }

    public HypervTransporterHostServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
