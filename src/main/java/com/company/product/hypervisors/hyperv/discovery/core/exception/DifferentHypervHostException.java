package com.company.product.hypervisors.hyperv.discovery.core.exception;

/**
 * The address of a discovery item now leads to another host than the one discovered before.
 */
public class DifferentHypervHostException extends Exception {

    public DifferentHypervHostException() {
    }
}
