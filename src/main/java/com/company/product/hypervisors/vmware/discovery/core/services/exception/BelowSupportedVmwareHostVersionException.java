package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The host runs a VMware version below the oldest one the product supports. The message tells the user which versions are supported.
 */
public class BelowSupportedVmwareHostVersionException extends Exception {

    public BelowSupportedVmwareHostVersionException(String message) {
        super(message);
    }
}
