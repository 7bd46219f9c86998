package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * The item could not be added because the same item already exists in the inventory under the name of the existing item. lParam holds the
 * item id and rParam the type UUID.
 */
@EventObject(
		uuid = "972FF6A1DC9142438F1CB518F8C4D53A",
		id = "error64",
		isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError64 extends AbstractEvent implements ParameterAware {
	private Long lParam;
	private Long rParam;

	public EventError64(final Identifiable item, final Object typeName, final Identifiable existingItem) {
		this.setL7Title("notification.error64.title", typeName, item.getName());
		this.setL7Description("notification.error64.text", item.getName(), existingItem == null ? "" : existingItem.getName());

		lParam = item.getId();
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
