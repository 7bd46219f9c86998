package com.company.product.hypervisors.physical.discovery.core.exception;

/**
 * The machine has a cluster disk, which cannot be protected.
 */
public class MachineHasClusterDiskException extends Exception {

    public MachineHasClusterDiskException() {
    }
}
