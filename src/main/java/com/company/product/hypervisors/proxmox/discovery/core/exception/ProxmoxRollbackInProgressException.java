package com.company.product.hypervisors.proxmox.discovery.core.exception;

/**
 * Exception thrown when Rollback in Progress on Item
 *
 */
public class ProxmoxRollbackInProgressException extends ProxmoxDiscoveryServiceException {
    /**
     * Carries only a message, with no chained cause.
     */
    public ProxmoxRollbackInProgressException(String message) {
        super(message);
    }
}
