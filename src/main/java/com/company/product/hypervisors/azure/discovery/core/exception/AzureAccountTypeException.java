package com.company.product.hypervisors.azure.discovery.core.exception;

/**
 * The storage account is of a kind that cannot hold backups.
 */
public class AzureAccountTypeException extends Exception {

    public AzureAccountTypeException() {
        super();
    }
}
