package com.company.product.api.services.backup;

/**
 * Thrown when self-healing is requested for a federated repository, which does not support it.
 */
public class FederatedRepositorySelfHealingNotSupportedException extends RuntimeException {

    public FederatedRepositorySelfHealingNotSupportedException(String message) {
        super(message);
    }
}
