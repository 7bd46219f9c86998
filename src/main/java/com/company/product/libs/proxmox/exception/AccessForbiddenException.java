package com.company.product.libs.proxmox.exception;

/**
 * The API answered 403: the user or token lacks a privilege.
 */
public class AccessForbiddenException extends ProxmoxException {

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
