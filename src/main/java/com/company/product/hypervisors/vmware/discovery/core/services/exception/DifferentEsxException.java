package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The address given for an ESXi host now leads to a different host than the one added.
 */
public class DifferentEsxException extends Exception {

    public DifferentEsxException() {
        super();
    }
}
