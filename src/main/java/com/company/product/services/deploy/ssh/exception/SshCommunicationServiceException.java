package com.company.product.services.deploy.ssh.exception;

import com.company.product.services.core.service.GenericServiceException;

public class SshCommunicationServiceException extends GenericServiceException {

    public SshCommunicationServiceException() {
    }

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
