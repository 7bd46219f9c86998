package com.company.product.libs.proxmox.exception;

/**
 * A failure of a Proxmox VE API call.
 */
public class ProxmoxException extends Exception {

    public ProxmoxException(String message) {
        super(message);
    }

    public ProxmoxException(Throwable cause) {
        super(cause);
    }

    public ProxmoxException(String message, Throwable cause) {
        super(message, cause);
    }
}
