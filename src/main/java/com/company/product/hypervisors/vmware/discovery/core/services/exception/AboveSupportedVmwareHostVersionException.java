package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The host runs a VMware version above the newest one the product supports. The message tells the user which versions are supported.
 */
public class AboveSupportedVmwareHostVersionException extends Exception {

    public AboveSupportedVmwareHostVersionException(String message) {
        super(message);
    }
}
