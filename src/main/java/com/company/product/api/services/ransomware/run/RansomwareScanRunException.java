package com.company.product.api.services.ransomware.run;

public class RansomwareScanRunException extends Exception {

    private static final long serialVersionUID = 1L;

    public RansomwareScanRunException() {
        super();
    }

    public RansomwareScanRunException(final String message) {
        super(message);
    }

    public RansomwareScanRunException(final Throwable cause) {
        super(cause);
    }
}
