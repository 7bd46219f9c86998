package com.company.product.services.deploy.core;

/**
 * A deployment failed before it changed anything on the host.
 */
public class TargetUntouchedException extends Exception {

    public TargetUntouchedException(String message) {
        super(message);
    }

    public TargetUntouchedException(String message, Throwable cause) {
        super(message, cause);
    }
}
