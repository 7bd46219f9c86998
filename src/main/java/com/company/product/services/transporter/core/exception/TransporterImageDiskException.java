package com.company.product.services.transporter.core.exception;

public class TransporterImageDiskException extends Exception {

    public TransporterImageDiskException() {
    }

    public TransporterImageDiskException(String message) {
        super(message);
    }

    public TransporterImageDiskException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterImageDiskException(Throwable cause) {
        super(cause);
    }
}
