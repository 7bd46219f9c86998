package com.company.product.services.deploy.ssh.exception;

/**
 * The host offers no authentication method that the credentials can use.
 */
public class AuthenticationMethodFailed extends Exception {

    public AuthenticationMethodFailed(String message) {
        super(message);
    }

    public AuthenticationMethodFailed(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticationMethodFailed(Throwable cause) {
        super(cause);
    }
}
