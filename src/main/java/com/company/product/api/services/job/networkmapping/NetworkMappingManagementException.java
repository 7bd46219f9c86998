package com.company.product.api.services.job.networkmapping;

/**
 * Thrown when network mappings cannot be read or saved.
 */
public class NetworkMappingManagementException extends Exception {

    public NetworkMappingManagementException(Throwable cause) {
        super(cause);
    }
}
