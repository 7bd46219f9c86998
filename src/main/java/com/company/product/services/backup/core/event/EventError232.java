package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

import lombok.Getter;

/**
 * Raised when a savepoint could not be removed from a repository.
 */
@EventObject(uuid = "10E1F9A31E9B2792CFF4808C0B99CE23",
        id = "error232",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError232 extends AbstractRepositoryEvent {

    @Getter
    private final Long savepointId;

    public EventError232(Long repositoryId, Long savepointId, String backupName, Object savepointDate, Object initiatedBy) {
        setL7Title("notification.error232.title", backupName);
        setL7Description("notification.error232.text", savepointDate, backupName, initiatedBy);
        lParam = repositoryId;
        this.savepointId = savepointId;
    }
}
