/*
 * Builds a non-transient event raised when a VME discovery item cannot be connected to. Its title
 * and description are set from message keys, with the type name and the item's host as arguments.
 * It carries two numeric parameters taken from the item.
 */
package com.company.product.hypervisors.vme.discovery.core.event;

import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "4028F381565B745401565B7CBVME0001", id="vme.discovery.item.cannot.connect", isTransient = false,
		supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class VmeCannotConnectAlarm extends AbstractEvent implements ParameterAware {
	
	private final Long lParam;
	private final Long rParam;

	public VmeCannotConnectAlarm(VmeDiscoveryItem di, String typeName) {
		super();
		setL7Title("vme.event.di.update.failed.title", typeName);
		setL7Description("vme.event.di.cannot.connect", typeName, di.getHost());
		// The left parameter is the discovery item's id.
		this.lParam = di.getId();
		// The right parameter is the type UUID of the inventory type that InventoryTypeService
		// resolves for the item, so together the two parameters name both the item and its kind.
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
