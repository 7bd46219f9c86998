package com.company.product.api.services.scanserver;

public class ScanServerManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public ScanServerManagementException() {
        super();
    }

    public ScanServerManagementException(final String message) {
        super(message);
    }

    public ScanServerManagementException(final Throwable cause) {
        super(cause);
    }
}
