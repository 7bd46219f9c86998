package com.company.product.services.deploy.ssh.exception;

public class UserNotAllowException extends Exception {

    public UserNotAllowException() {
    }

    public UserNotAllowException(String message) {
        super(message);
    }

    public UserNotAllowException(String message, Throwable cause) {
        super(message, cause);
    }

    public UserNotAllowException(Throwable cause) {
        super(cause);
    }
}
