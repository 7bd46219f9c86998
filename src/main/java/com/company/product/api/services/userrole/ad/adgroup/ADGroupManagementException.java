package com.company.product.api.services.userrole.ad.adgroup;

/**
 * Thrown by {@link ADGroupManagement} when an operation fails.
 */
public class ADGroupManagementException extends Exception {

    public ADGroupManagementException(Throwable cause) {
        super(cause);
    }
}
