package com.company.product.api.services.ipac;

public class IpAccessControlManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public IpAccessControlManagementException(final Throwable cause) {
        super(cause);
    }
}
