/*
 * Builds a non-transient event reporting that refreshing a VME discovery item failed. The type
 * name fills the title and only the reason fills the description. The item's id and inventory type
 * UUID are exposed as the left and right parameters.
 */
package com.company.product.hypervisors.vme.discovery.core.event;

import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "4028F381565B745401565B7CBVME0002", id="vme.discovery.item.refresh.failed", isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class VmeRefreshFailedAlarm extends AbstractEvent implements ParameterAware {
	
	private final Long lParam;
	private final Long rParam;

	public VmeRefreshFailedAlarm(VmeDiscoveryItem di, String typeName, String reason) {
		super();
		setL7Title("vme.event.di.update.failed.title", typeName);
		// Unlike the title, the description takes the reason alone, so neither the type name nor
		// the item's host appears in it.
		setL7Description("vme.event.di.refresh.failed.text", reason);
		this.lParam = di.getId();
		this.rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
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
