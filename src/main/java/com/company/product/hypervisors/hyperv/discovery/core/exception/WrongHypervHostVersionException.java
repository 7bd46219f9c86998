package com.company.product.hypervisors.hyperv.discovery.core.exception;

/**
 * The Hyper-V version of the host is older than the supported ones.
 */
public class WrongHypervHostVersionException extends Exception {

    public WrongHypervHostVersionException() {
    }
}
