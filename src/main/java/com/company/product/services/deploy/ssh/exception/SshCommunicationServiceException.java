package com.company.product.services.deploy.ssh.exception;

/**
 * An SSH connection or command failed.
 */
public class SshCommunicationServiceException extends java.io.IOException {

    public SshCommunicationServiceException(String message) {
        super(message);
    }

    public SshCommunicationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SshCommunicationServiceException(Throwable cause) {
        super(cause);
    }
}
