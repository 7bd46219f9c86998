package com.company.product.services.backup.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

import lombok.Getter;

/**
 * Reported when a savepoint was removed from a repository.
 */
@EventObject(uuid = "1873646BC9DB52032DCC31741BF8A4D4",
        id = "error404",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class EventError404 extends AbstractRepositoryEvent {

    @Getter
    private final Long savepointId;

    public EventError404(Long repositoryId, Long savepointId, String backupName, Object savepointDate, Object initiatedBy) {
        setL7Title("notification.error404.title", backupName);
        setL7Description("notification.error404.text", savepointDate, backupName, initiatedBy);
        lParam = repositoryId;
        this.savepointId = savepointId;
    }
}
