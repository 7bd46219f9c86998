package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * The host is a VMware Workstation, which the product does not support.
 */
public class WorkstationVersionFoundException extends Exception {

    public WorkstationVersionFoundException() {
        super();
    }
}
