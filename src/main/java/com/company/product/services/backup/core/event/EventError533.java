/*
 * Builds a non-transient repository event that names the repository's desired transporter host in
 * its description. It takes the host from the repository itself rather than from the caller.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "F0D17188385944AD9126854C41600832",
		id = "error533",
		isTransient = false,
		isCritical = true,
		unique = true,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError533 extends AbstractRepositoryEvent {
	
	public EventError533(BackupRepository br) {
		final TransporterHost transporter = br.getTransporterHostDesired();
		setL7Title("notification.error533.title", br.getNameDesired());
		// When the repository has no desired transporter host, the name is given as an empty
		// string instead of failing.
		setL7Description("notification.error533.text", transporter != null ? transporter.getName() : "");
		lParam = br.getId();
	}
}
