/*
 * Builds a non-transient event about an inventory item, choosing between the shared mt80 localized
 * title and description keys and the error53 keys depending on whether MultiTenantUtils reports
 * the item as assigned. The item id and its type UUID are stored as the two numeric parameters
 * that the event framework reads back through ParameterAware.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
		uuid = "54A4AF13A75A4D25875A6D1BBE11E47C",
		id = "error53",
		isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError53 extends AbstractEvent implements ParameterAware {
	private Long lParam;
	private Long rParam;

	public EventError53(final Identifiable item, final Object typeName) {
		// Assigned items put the name before the type in both texts; otherwise the error53 title
		// puts the type first and the description gets only the name.
		if (MultiTenantUtils.isAssignedItem(item)) {
			this.setL7Title("notification.mt80.title", item.getName(), typeName);
			this.setL7Description("notification.mt80.text", item.getName(), typeName);
		} else {
			this.setL7Title("notification.error53.title", typeName, item.getName());
			this.setL7Description("notification.error53.text", item.getName());
		}

		lParam = item.getId();
		// rParam comes from the item's own runtime type information, so it does not depend on the
		// typeName argument, which only feeds the display text.
		rParam = InventoryTypeService.getTypeInfoFromInstance(item).getType().getTypeUuid();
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
