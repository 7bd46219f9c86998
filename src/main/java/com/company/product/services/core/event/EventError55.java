/*
 * Builds a non-transient event about an inventory item, using the shared mt80 localized keys when
 * MultiTenantUtils reports the item as assigned and the error55 keys otherwise. The item id and
 * its type UUID become the two numeric parameters exposed through ParameterAware, while the String
 * typeName is used only in the titles and descriptions.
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
		uuid = "8A9E9EEF3D922965013D9760D1F23428",
		id = "error55",
		isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError55 extends AbstractEvent implements ParameterAware {
	private Long lParam;
	private Long rParam;

	public EventError55(final Identifiable item, final String typeName) {
		// The mt80 branch passes the name then the type; the error55 title reverses them and its
		// description carries just the item name.
		if (MultiTenantUtils.isAssignedItem(item)) {
			this.setL7Title("notification.mt80.title", item.getName(), typeName);
			this.setL7Description("notification.mt80.text", item.getName(), typeName);
		} else {
			this.setL7Title("notification.error55.title", typeName, item.getName());
			this.setL7Description("notification.error55.text", item.getName());
		}

		lParam = item.getId();
		// The type UUID is looked up from the item instance, not from typeName.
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
