/*
 * Builds a non-transient, unique event for one backup repository, with its desired name in the
 * title and its vid and desired name in the description. Its annotation leaves out isCritical,
 * which the error52 event sets while using the same argument pattern. getLParam returns the
 * repository id, and getRParam returns the backup repository type uuid.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF3438B72BC01438B72BC3F0000",
		id = "error97",
		isTransient = false,
		unique = true,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError97 extends AbstractEvent implements ParameterAware {

	private Long lParam;
	// Static, so it is read once at class load and shared by every instance.
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

	public EventError97(BackupRepository br) {
		setL7Title("notification.error97.title", br.getNameDesired());
		setL7Description("notification.error97.text", InventoryTypeService.toVid(br), br.getNameDesired());
		lParam = br.getId();
	}

	@Override
	public Long getLParam() {
		return lParam;
	}

	@Override
	public Long getRParam() {
		return rParam;
	}

}
