package com.company.product.services.deploy.smb.services;

public class IncompatibleServiceBinaryException extends Exception {

    public IncompatibleServiceBinaryException() {
    }

    public IncompatibleServiceBinaryException(String message) {
        super(message);
    }

    public IncompatibleServiceBinaryException(String message, Throwable cause) {
        super(message, cause);
    }

    public IncompatibleServiceBinaryException(Throwable cause) {
        super(cause);
    }
}
