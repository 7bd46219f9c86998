package com.company.product.hypervisors.azure.discovery.core.exception;

/**
 * The subscription of the storage account is not enabled; the message names it.
 */
public class AzureSubscriptionNotEnabledException extends Exception {

    public AzureSubscriptionNotEnabledException(final String message) {
        super(message);
    }
}
