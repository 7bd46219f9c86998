package com.company.product.libs.proxmox.exception;

/**
 * The API answered 401: the credentials were refused.
 */
public class AuthInvalidException extends ProxmoxException {

    public AuthInvalidException(String message) {
        super(message);
    }

    public AuthInvalidException(Throwable cause) {
        super(cause);
    }

    public AuthInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
