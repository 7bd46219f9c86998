package com.company.product.api.services.licensing;

public class LicensingManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicensingManagementException(final String message) {
        super(message);
    }

    public LicensingManagementException(final Throwable cause) {
        super(cause);
    }
}
