/*
 * Builds the notification for a device failure in a repository. The title names the repository,
 * and the description names the transporter host and gives the caller's reason. The repository id
 * goes into the inherited lParam.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Event for general device failure in repositories
 */
@EventObject(
        uuid = "7AD8623F41FF4131A0502247BBD5F821",
        id = "error482",
        isTransient = false,
        isCritical = true,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
        supportsJobs = false
)
public class EventError482 extends AbstractRepositoryEvent {

    public EventError482(BackupRepository br, TransporterHost th, String reason) {
        setL7Title("notification.error482.title", br.getNameDesired());
        // A null th gives an empty host name instead of a NullPointerException, and reason is
        // passed on as given.
        setL7Description("notification.error482.text", th != null ? th.getName() : "", reason);
        this.lParam = br.getId();
    }
}
