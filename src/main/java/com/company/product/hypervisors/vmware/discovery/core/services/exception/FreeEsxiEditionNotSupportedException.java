package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The host runs the free ESXi edition, which the product cannot use in this mode.
 */
public class FreeEsxiEditionNotSupportedException extends Exception {

    public FreeEsxiEditionNotSupportedException() {
        super();
    }
}
