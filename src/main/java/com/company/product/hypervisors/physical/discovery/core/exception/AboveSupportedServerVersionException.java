package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * The OS of the machine is newer than the supported ones; the message names the OS.
 */
public class AboveSupportedServerVersionException extends Exception {

    public AboveSupportedServerVersionException() {
    }

    public AboveSupportedServerVersionException(String message) {
        super(message);
    }
}
