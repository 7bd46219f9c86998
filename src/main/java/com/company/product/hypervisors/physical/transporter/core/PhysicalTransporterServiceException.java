package com.company.product.hypervisors.physical.transporter.core;

/**
 * Failure to add, update or remove a physical transporter.
 */
public class PhysicalTransporterServiceException extends Exception {

    public PhysicalTransporterServiceException(String message) {
        super(message);
    }

    public PhysicalTransporterServiceException(Throwable cause) {
        super(cause);
    }

    public PhysicalTransporterServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
