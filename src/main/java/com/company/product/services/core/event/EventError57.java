/*
 * Builds a non-transient event about an inventory item, using the shared mt80 localized keys for
 * assigned items and the error57 keys otherwise. It keeps the item id and its type UUID as the two
 * numeric parameters read back through ParameterAware.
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
		uuid = "D59F82B2930942C488FF0252214619CF",
		id = "error57",
		isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError57 extends AbstractEvent implements ParameterAware {
	private Long lParam;
	private Long rParam;

	public EventError57(final Identifiable item, final String typeName) {
		// The mt80 texts take the name then the type; the error57 title takes the type then the
		// name, and its description gets no arguments at all.
		if (MultiTenantUtils.isAssignedItem(item)) {
			this.setL7Title("notification.mt80.title", item.getName(), typeName);
			this.setL7Description("notification.mt80.text", item.getName(), typeName);
		} else {
			this.setL7Title("notification.error57.title", typeName, item.getName());
			this.setL7Description("notification.error57.text");
		}

		lParam = item.getId();
		// The type UUID is taken from the item instance itself, independent of the typeName
		// string.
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
