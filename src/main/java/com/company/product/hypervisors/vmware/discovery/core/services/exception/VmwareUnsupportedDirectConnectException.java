package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The host cannot be added through Direct Connect.
 */
public class VmwareUnsupportedDirectConnectException extends Exception {

    public VmwareUnsupportedDirectConnectException() {
        super();
    }
}
