package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Told when a bare-metal recovery of a backup to a booted machine starts.
 */
@EventObject(uuid = "5E6B1F0C3D2A4B7E9F8A1C2D3E4F5A6B", id = "bmr.started", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class BmrStartedEvent extends AbstractEvent {

    public BmrStartedEvent(String operationUuid, String sessionUuid, String backupName, String targetHost, String userName,
                           AbstractRequest.INITIATOR initiator) {
        setL7Title("notification.bmr.started.title", backupName);
        setL7Description("notification.bmr.started.text", backupName, targetHost, userName, getInitiatorTitle(initiator));
    }
}
