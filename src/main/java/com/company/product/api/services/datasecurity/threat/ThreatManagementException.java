package com.company.product.api.services.datasecurity.threat;

public class ThreatManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public ThreatManagementException(final Throwable cause) {
        super(cause);
    }
}
