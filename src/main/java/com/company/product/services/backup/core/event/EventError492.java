/*
 * Builds a non-transient repository event that reports a reason together with a transporter host
 * name, with the title keyed to the repository's desired name. The lParam field it fills is
 * inherited from AbstractRepositoryEvent.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "BA535B52FFD7437F8D873FC4A936712A",
        id = "error492",
        isTransient = false,
        isCritical = true,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING},
        supportsJobs = false)
public class EventError492 extends AbstractRepositoryEvent {
	
	public EventError492(final BackupRepository br,
            final TransporterHost th,
            final String reason) {
		setL7Title("notification.error492.title", br.getNameDesired());
        // A null host is allowed and appears as an empty string, while reason is passed through
        // unchanged, even when it is null.
        setL7Description("notification.error492.text", th != null ? th.getName() : "", reason);
        lParam = br.getId();
	}
 
}
