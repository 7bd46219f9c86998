package com.company.product.services.transporter.core.exception;

public class TransporterVmNoIpAddressException extends Exception {

    public TransporterVmNoIpAddressException() {
    }

    public TransporterVmNoIpAddressException(String message) {
        super(message);
    }

    public TransporterVmNoIpAddressException(String message, Throwable cause) {
        super(message, cause);
    }

    public TransporterVmNoIpAddressException(Throwable cause) {
        super(cause);
    }
}
