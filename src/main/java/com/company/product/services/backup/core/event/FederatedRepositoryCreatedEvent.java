package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Reported when a user created a federated repository.
 */
@EventObject(uuid = "64F79E434247F74E5C945F156EC6DCFA",
        id = "federated.br.created",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class FederatedRepositoryCreatedEvent extends AbstractRepositoryEvent {

    public FederatedRepositoryCreatedEvent(Long repositoryId, String repositoryName, String userName) {
        setL7Title("event.federated.br.created.title", repositoryName);
        setL7Description("event.federated.br.created.text", repositoryName, userName);
        lParam = repositoryId;
    }
}
