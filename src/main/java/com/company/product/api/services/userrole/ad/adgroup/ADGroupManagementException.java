package com.company.product.api.services.userrole.ad.adgroup;

public class ADGroupManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public ADGroupManagementException(final Throwable cause) {
        super(cause);
    }
}
