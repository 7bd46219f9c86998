/*
 * Builds a repository notification that lists backup objects by their UUIDs. The desired
 * repository name fills the title and, together with the caller's UUID string, the description.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * Event for backup-objects of a repository, listed by their UUIDs.
 */
@EventObject(
        uuid = "7c3f9a1e5b8d4e2a9f61c0d47b3e8a52",
        id = "error471",
        isTransient = false,
        isCritical = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING },
        supportsJobs = false
)
public class EventError471 extends AbstractRepositoryEvent {
    public EventError471(BackupRepository br, String backupObjectUuids) {
        setL7Title("notification.error471.title", br.getNameDesired());
        // backupObjectUuids arrives as a single String and is passed on unchanged, so any
        // formatting of the list comes from the caller.
        setL7Description("notification.error471.text", br.getNameDesired(), backupObjectUuids);
        this.lParam = br.getId();
    }
}
