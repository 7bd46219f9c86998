package com.company.product.api.services.msp;

public class MspManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public MspManagementException(final String message) {
        super(message);
    }

    public MspManagementException(final Throwable cause) {
        super(cause);
    }
}
