package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Reported when a user edited a federated repository.
 */
@EventObject(uuid = "8BE0EF91EC1ED5B1242B8246C0EE3AFA",
        id = "federated.br.edited",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class FederatedRepositoryEditedEvent extends AbstractRepositoryEvent {

    public FederatedRepositoryEditedEvent(Long repositoryId, String repositoryName, String userName) {
        setL7Title("event.federated.br.edited.title", repositoryName);
        setL7Description("event.federated.br.edited.text", repositoryName, userName);
        lParam = repositoryId;
    }
}
