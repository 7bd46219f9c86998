/*
 * Builds a non-transient event about an inventory item, choosing the shared mt80 localized keys
 * for items that MultiTenantUtils reports as assigned and the error56 keys otherwise. The item id
 * and its resolved type UUID are kept as the two numeric parameters returned through
 * ParameterAware.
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
		uuid = "BE90335AD83D44E0937FF00817C614F8",
		id = "error56",
		isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError56 extends AbstractEvent implements ParameterAware {
	private Long lParam;
	private Long rParam;

	public EventError56(final Identifiable item, final Object typeName) {
		// Both branches pass the name before the type in the title; only the mt80 description
		// takes arguments, while the error56 description takes none.
		if (MultiTenantUtils.isAssignedItem(item)) {
			this.setL7Title("notification.mt80.title", item.getName(), typeName);
			this.setL7Description("notification.mt80.text", item.getName(), typeName);
		} else {
			this.setL7Title("notification.error56.title", item.getName(), typeName);
			this.setL7Description("notification.error56.text");
		}

		lParam = item.getId();
		// The UUID comes from the item's runtime type info, so a typeName that disagrees with the
		// item's real type changes only the text.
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
