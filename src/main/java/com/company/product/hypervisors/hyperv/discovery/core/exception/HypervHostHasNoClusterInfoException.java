package com.company.product.hypervisors.hyperv.discovery.core.exception;

/**
 * A host given as a cluster answers without failover cluster information.
 */
public class HypervHostHasNoClusterInfoException extends Exception {

    public HypervHostHasNoClusterInfoException() {
    }
}
