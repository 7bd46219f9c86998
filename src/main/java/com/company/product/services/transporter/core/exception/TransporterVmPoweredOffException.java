package com.company.product.services.transporter.core.exception;

public class TransporterVmPoweredOffException extends Exception {

    public TransporterVmPoweredOffException() {
    }

    public TransporterVmPoweredOffException(String message) {
        super(message);
    }

    public TransporterVmPoweredOffException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterVmPoweredOffException(Throwable cause) {
        super(cause);
    }
}
