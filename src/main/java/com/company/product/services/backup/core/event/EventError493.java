/*
 * Builds a non-transient repository event whose description names the repository by vid and
 * desired name. It adds the previous and new transporter names and a user name, all passed in as
 * plain strings.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "EA20D0002A8341B083D38E054C1C9F27",
        id = "error493",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError493 extends AbstractRepositoryEvent {
	
	public EventError493(final BackupRepository br,
            final String previousTransporterName,
            final String newTransporterName,
            final String userName) {
		String brName = br.getNameDesired();
		// The title takes no arguments, so it reads the same for every repository and only the
		// description identifies which one.
		setL7Title("notification.error493.title");
        setL7Description("notification.error493.text", InventoryTypeService.toVid(br), brName, previousTransporterName, newTransporterName, userName);
        lParam = br.getId();
	}
 
}
