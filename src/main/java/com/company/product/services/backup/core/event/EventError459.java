/*
 * Builds a repository notification with the desired repository name in the title and the
 * caller-supplied path in the description. The repository id goes into the inherited lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Event for a repository and the storage path it reports.
 */
@EventObject(
        uuid = "738AC949E8D04B5A9BE54DF058E6502A",
        id = "error459",
        isTransient = false,
        unique = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING },
        supportsJobs = false
)
public class EventError459 extends AbstractRepositoryEvent {
    public EventError459(BackupRepository br, String path) {
        setL7Title("notification.error459.title", br.getNameDesired());
        // The path is passed on as given; it is not read from the repository, unlike the
        // getPathDesired value that EventError47 uses.
        setL7Description("notification.error459.text", path);
        this.lParam = br.getId();
    }
}
