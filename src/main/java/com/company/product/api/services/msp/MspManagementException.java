package com.company.product.api.services.msp;

public class MspManagementException extends Exception {

    public MspManagementException(String message) {
        super(message);
    }

    public MspManagementException(Throwable cause) {
        super(cause);
    }
}
