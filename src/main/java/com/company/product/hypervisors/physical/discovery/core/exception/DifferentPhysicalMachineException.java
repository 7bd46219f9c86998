package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * The address of a discovery item now leads to another machine than the one discovered before.
 */
public class DifferentPhysicalMachineException extends Exception {

    public DifferentPhysicalMachineException() {
    }

    public DifferentPhysicalMachineException(String message) {
        super(message);
    }
}
