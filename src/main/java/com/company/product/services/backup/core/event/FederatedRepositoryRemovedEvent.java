package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Reported when a user removed a federated repository.
 */
@EventObject(uuid = "28677A92B2B76F6BF770C53FA8EE1A35",
        id = "federated.br.removed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class FederatedRepositoryRemovedEvent extends AbstractRepositoryEvent {

    public FederatedRepositoryRemovedEvent(Long repositoryId, String repositoryName, String userName) {
        setL7Title("event.federated.br.removed.title", repositoryName);
        setL7Description("event.federated.br.removed.text", repositoryName, userName);
        lParam = repositoryId;
    }
}
