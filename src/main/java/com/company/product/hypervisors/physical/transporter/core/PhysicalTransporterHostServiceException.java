package com.company.product.hypervisors.physical.transporter.core;

/**
 * Failure to manage the transporter of a physical machine.
 */
public class PhysicalTransporterHostServiceException extends Exception {

    public PhysicalTransporterHostServiceException(String message) {
        super(message);
    }

    public PhysicalTransporterHostServiceException(Throwable cause) {
        super(cause);
    }

    public PhysicalTransporterHostServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
