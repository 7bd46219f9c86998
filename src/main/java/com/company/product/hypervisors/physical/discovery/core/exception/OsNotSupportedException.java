package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * The OS of the machine is not supported; the message names the OS.
 */
public class OsNotSupportedException extends Exception {

    public OsNotSupportedException() {
    }

    public OsNotSupportedException(String message) {
        super(message);
    }
}
