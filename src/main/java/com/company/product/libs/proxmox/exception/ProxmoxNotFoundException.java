package com.company.product.libs.proxmox.exception;

/**
 * The API answered that the requested object does not exist.
 */
public class ProxmoxNotFoundException extends Exception {

    public ProxmoxNotFoundException(String message) {
        super(message);
    }

    public ProxmoxNotFoundException(Throwable cause) {
        super(cause);
    }

    public ProxmoxNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
