package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * The OS found on the machine does not match the platform chosen for the discovery item.
 */
public class WrongPlatformException extends Exception {

    public WrongPlatformException() {
    }

    public WrongPlatformException(String message) {
        super(message);
    }
}
