/*
 * Checked exception that LocationManagementService throws, wrapping the underlying cause.
 */
package com.company.product.services.location.core;

public class LocationManagementServiceException extends Exception {

    public LocationManagementServiceException(Throwable t) {
        super(t);
    }
}
