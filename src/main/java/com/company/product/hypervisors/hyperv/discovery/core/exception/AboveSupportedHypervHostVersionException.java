package com.company.product.hypervisors.hyperv.discovery.core.exception;

/**
 * The Hyper-V version of the host is newer than the supported ones.
 */
public class AboveSupportedHypervHostVersionException extends Exception {

    public AboveSupportedHypervHostVersionException() {
    }
}
