package com.company.product.hypervisors.azure.discovery.core.exception;

/**
 * The thread waiting for an Azure SDK call was interrupted.
 */
public class AzureDiscoveryInterruptedException extends Exception {

    public AzureDiscoveryInterruptedException(final String message) {
        super(message);
    }
}
