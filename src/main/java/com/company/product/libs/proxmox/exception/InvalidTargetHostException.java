package com.company.product.libs.proxmox.exception;

/**
 * The node named in a call is not (or no longer) part of the cluster.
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
