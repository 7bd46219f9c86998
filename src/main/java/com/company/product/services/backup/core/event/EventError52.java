/*
 * Builds a non-transient event for one backup repository, naming it by desired name in the title
 * and by vid and desired name in the description. The constructor is the only writer of lParam, so
 * getLParam returns that repository's id. getRParam returns the backup repository type uuid common
 * to all instances.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF23DB5C63D013DB5CD457C0003",
		id = "error52",
		isTransient = false,
		isCritical = true,
		unique = true,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError52 extends AbstractEvent implements ParameterAware {

	private Long lParam;
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

	// br must be non-null, and its desired name is read twice, once for each text.
	public EventError52(BackupRepository br) {
		setL7Title("notification.error52.title", br.getNameDesired());
		setL7Description("notification.error52.text", InventoryTypeService.toVid(br), br.getNameDesired());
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
