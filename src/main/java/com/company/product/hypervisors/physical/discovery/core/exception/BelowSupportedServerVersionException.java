package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * The OS of the machine is older than the supported ones; the message names the OS.
 */
public class BelowSupportedServerVersionException extends Exception {

    public BelowSupportedServerVersionException() {
    }

    public BelowSupportedServerVersionException(String message) {
        super(message);
    }
}
