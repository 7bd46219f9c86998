package com.company.product.api.services.tape.device;

/**
 * Thrown when an operation on a tape device fails.
 */
public class TapeDeviceManagementException extends Exception {

    public TapeDeviceManagementException(Throwable cause) {
        super(cause);
    }
}
