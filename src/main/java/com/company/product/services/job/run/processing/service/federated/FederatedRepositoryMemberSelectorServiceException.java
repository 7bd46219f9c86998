package com.company.product.services.job.run.processing.service.federated;

/**
 * A failure while selecting the member of a federated repository that a backup goes to.
 */
public class FederatedRepositoryMemberSelectorServiceException extends Exception {

    public FederatedRepositoryMemberSelectorServiceException(String message) {
        super(message);
    }

    public FederatedRepositoryMemberSelectorServiceException(Throwable cause) {
        super(cause);
    }
}
