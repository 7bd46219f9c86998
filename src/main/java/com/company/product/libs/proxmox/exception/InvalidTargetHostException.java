package com.company.product.libs.proxmox.exception;

/**
 * The host cannot be reached or does not answer as a Proxmox VE API.
 */
public class InvalidTargetHostException extends ProxmoxException {

    public InvalidTargetHostException(String message) {
        super(message);
    }

    public InvalidTargetHostException(Throwable cause) {
        super(cause);
    }

    public InvalidTargetHostException(String message, Throwable cause) {
        super(message, cause);
    }
}
