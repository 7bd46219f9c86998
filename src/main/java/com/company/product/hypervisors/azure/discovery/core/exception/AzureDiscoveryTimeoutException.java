package com.company.product.hypervisors.azure.discovery.core.exception;

/**
 * An Azure SDK call did not finish in time.
 */
public class AzureDiscoveryTimeoutException extends Exception {

    public AzureDiscoveryTimeoutException(final String message) {
        super(message);
    }
}
