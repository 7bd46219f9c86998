package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * SSH is not enabled on the free ESXi host, so the product cannot manage it.
 */
public class SshNotEnabledException extends Exception {

    public SshNotEnabledException() {
        super();
    }
}
