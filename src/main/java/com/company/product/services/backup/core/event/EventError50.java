/*
 * Builds a non-transient event for one backup repository and refers to it in the description
 * either by its plain name or by a link key. getLParam exposes the repository id and getRParam the
 * backup repository type uuid.
 */
package com.company.product.services.backup.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "8A9E9EF23DB5C63D013DB5CF6CBF0004",
		id = "error50",
		isTransient = false,
		isCritical = true,
		unique = true,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError50 extends AbstractEvent implements ParameterAware {

	private Long lParam;
	private static Long rParam = ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeUuid();

	public EventError50(BackupRepository br) {
		String brName = br.getNameDesired();
		// A FiJob repository member gets its plain desired name, and any other repository gets a
		// Lang key built from common.itemLink with its vid and name. For example, a standalone
		// repository passes that key to the description, while a member passes only the name
		// string.
		Object repositoryRef = (br.isFiJobRepositoryMember()) ? brName : Lang.toKey("common.itemLink", InventoryTypeService.toVid(br), brName);
		setL7Title("notification.error50.title", brName);
		setL7Description("notification.error50.text", repositoryRef);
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
