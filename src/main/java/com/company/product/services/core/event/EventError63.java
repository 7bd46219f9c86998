/*
 * Builds an event about an inventory item whose localized error63 title names the item and its
 * type, and whose description carries a reason and an optional link. Unlike the neighbouring error
 * events, it always uses the same keys, with no multi-tenant branch. The item id and type UUID are
 * held in final fields for ParameterAware.
 */
package com.company.product.services.core.event;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(
		uuid = "16D8C29B264942BCBB3B557EB983A639",
		id = "error63",
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError63 extends AbstractEvent implements ParameterAware {
	private final Long lParam;
	private final Long rParam;

	public EventError63(final Identifiable item, final Object itemTypeName, final String reason) {
		// Delegates with an empty string as the link, so callers without a link still fill the
		// description's second argument.
		this(item, itemTypeName, reason, "");
	}

	public EventError63(final Identifiable item, final Object itemTypeName, final String reason, final String learnMoreLink) {
		this.setL7Title("notification.error63.title", item.getName(), itemTypeName);
		// The raw reason passes through getReason before being placed in the description.
		this.setL7Description("notification.error63.text", getReason(reason), learnMoreLink);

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
