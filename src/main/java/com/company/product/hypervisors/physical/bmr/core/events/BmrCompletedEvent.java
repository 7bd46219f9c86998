package com.company.product.hypervisors.physical.bmr.core.events;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Told when a bare-metal recovery ends, with its status, what ended it and how long it ran.
 */
@EventObject(uuid = "7A1C3E5F2B4D4F6A8C0E1A3B5C7D9E0F", id = "bmr.completed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class BmrCompletedEvent extends AbstractEvent {

    public BmrCompletedEvent(String operationUuid, String sessionUuid, String backupName, String targetHost, String statusDescription,
                             String userName, Object timeSpent, PhysicalConstants.OPERATION_STATUS status,
                             AbstractRequest.INITIATOR initiator) {
        setL7Title("notification.bmr.completed.title." + status.name().toLowerCase(), backupName);
        setL7Description("notification.bmr.completed.text", backupName, targetHost, statusDescription, userName,
                getInitiatorTitle(initiator), timeSpent);
    }
}
