package com.company.product.services.deploy.core;

public class TargetUntouchedException extends Exception {

    public TargetUntouchedException() {
    }

    public TargetUntouchedException(String message) {
        super(message);
    }

    public TargetUntouchedException(String message, Throwable cause) {
        super(message, cause);
    }

    public TargetUntouchedException(Throwable cause) {
        super(cause);
    }
}
