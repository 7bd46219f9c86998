package com.company.product.services.deploy.ssh.exception;

public class AuthenticationMethodFailed extends Exception {

    public AuthenticationMethodFailed() {
    }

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
