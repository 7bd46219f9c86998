package com.company.product.services.deploy.ssh.exception;

/**
 * The user may not run the command with sudo.
 */
public class UserNotAllowException extends Exception {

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
