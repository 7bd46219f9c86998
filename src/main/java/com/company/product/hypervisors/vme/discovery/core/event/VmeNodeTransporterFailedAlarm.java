/*
 * Builds a non-transient event reporting a node transporter failure for a VME discovery item. The
 * node name fills the title, and the node name and reason fill the description. The item's id and
 * inventory type UUID become the left and right parameters.
 */
package com.company.product.hypervisors.vme.discovery.core.event;

import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "4028F381565B745401565B7CBVME0003", id = "vme.discovery.node.transporter.failed", isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class VmeNodeTransporterFailedAlarm extends AbstractEvent implements ParameterAware {

	private final Long lParam;
	private final Long rParam;

	public VmeNodeTransporterFailedAlarm(VmeDiscoveryItem di, String nodeName, String reason) {
		super();
		setL7Title("vme.event.node.transporter.failed.title", nodeName);
		setL7Description("vme.event.node.transporter.failed.text", nodeName, reason);
		// Both parameters point at the discovery item, not at the node, which is identified only
		// by name in the text.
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
