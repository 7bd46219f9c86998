package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The address given for a vCenter now leads to a different vCenter than the one added.
 */
public class DifferentVcException extends Exception {

    public DifferentVcException() {
        super();
    }
}
