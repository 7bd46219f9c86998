package com.company.product.api.services.ransomware.run;

public class RansomwareScanTimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public RansomwareScanTimeoutException() {
        super();
    }
}
