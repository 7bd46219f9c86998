package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The host runs a VMware version that the product supports only in compatibility mode. The message tells the user which versions are supported.
 */
public class CompatibilitySupportedVmwareHostVersionException extends Exception {

    public CompatibilitySupportedVmwareHostVersionException(String message) {
        super(message);
    }
}
