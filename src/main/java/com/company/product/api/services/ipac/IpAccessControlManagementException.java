package com.company.product.api.services.ipac;

/**
 * Thrown by {@link IpAccessControlManagement} when an operation fails.
 */
public class IpAccessControlManagementException extends Exception {

    public IpAccessControlManagementException(Throwable cause) {
        super(cause);
    }
}
