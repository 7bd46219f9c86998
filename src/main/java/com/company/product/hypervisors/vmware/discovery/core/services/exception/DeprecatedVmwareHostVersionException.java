package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The host runs a VMware version whose support is deprecated. The message tells the user which versions are supported.
 */
public class DeprecatedVmwareHostVersionException extends Exception {

    public DeprecatedVmwareHostVersionException(String message) {
        super(message);
    }
}
