/*
 * Builds a non-transient event reporting that discovery of a VME cloud failed. The cloud name
 * fills the title, and the cloud name and reason fill the description. The owning discovery item's
 * id and inventory type UUID are the event's two parameters.
 */
package com.company.product.hypervisors.vme.discovery.core.event;

import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "2C904967A023E94E01A023E94E560000", id = "vme.discovery.cloud.failed", isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class VmeCloudDiscoveryFailedAlarm extends AbstractEvent implements ParameterAware {

	private final Long lParam;
	private final Long rParam;

	public VmeCloudDiscoveryFailedAlarm(VmeDiscoveryItem di, String cloudName, String reason) {
		super();
		// The title takes only the cloud name, while the description takes the cloud name followed
		// by the reason, in that argument order.
		setL7Title("vme.event.cloud.discovery.failed.title", cloudName);
		setL7Description("vme.event.cloud.discovery.failed.text", cloudName, reason);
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
