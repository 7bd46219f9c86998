package com.company.product.libs.proxmox.exception;

/**
 * The API answered 403: the user or token lacks a privilege. Other calls carry it as the cause of
 * a ProxmoxException; getNetwork throws it as is.
 */
public class AccessForbiddenException extends Exception {

    public AccessForbiddenException(String message) {
        super(message);
    }

    public AccessForbiddenException(Throwable cause) {
        super(cause);
    }

    public AccessForbiddenException(String message, Throwable cause) {
        super(message, cause);
    }
}
