/*
 * Builds the notification for adding or editing a repository whose desired transporter host is
 * involved. The title names the repository, and the description names the transporter.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Event for adding/editing repository with agent owning specified transporter.
 */
@EventObject(
        uuid = "3F9C1A7E4B2D45E8A1C6F0B9D7E25A48",
        id = "error458",
        isTransient = false,
        isCritical = true,
        unique = true,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING },
        supportsJobs = false
)
public class EventError458 extends AbstractRepositoryEvent {
    public EventError458(BackupRepository br) {
        setL7Title("notification.error458.title", br.getNameDesired());
        TransporterHost transporter = br.getTransporterHostDesired();
        // When there is no desired transporter, the description gets an empty string instead of a
        // NullPointerException.
        setL7Description("notification.error458.text", transporter != null ? transporter.getName() : "");
        // Stored in the inherited lParam, as in the other AbstractRepositoryEvent subclasses here.
        this.lParam = br.getId();
    }
}
