/*
 * Persistent event recording that a discovery item was already assigned by the master tenant. The
 * Kind chosen selects the title and description message keys, and the host name is filled into the
 * description. lParam carries the item's id, and rParam carries the type uuid of the item's
 * inventory type.
 */
package com.company.product.services.multitenancy.fencing;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;

@EventObject(
		uuid = "A2DCEDC751341E5186DA2BA5A3C0F36A",
		id = "mt.discovery.item.assigned.by.master",
		isTransient = false,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING }
)
public class DiscoveryItemAssignedByMasterAlarm extends AbstractEvent implements ParameterAware {

	private final Long lParam;

	private final Long rParam;

	public DiscoveryItemAssignedByMasterAlarm(DiscoveryItem di, String host, Kind kind) {
		setL7Title(kind.getTitleKey());
		setL7Description(kind.getTextKey(), host);
		this.lParam = di.getId();
		final TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(di);
		// rParam stays null when no type info is found for the item or when that info has no type.
		this.rParam = typeInfo != null && typeInfo.getType() != null ? typeInfo.getType().getTypeUuid() : null;
	}

	public Long getLParam() {
		return this.lParam;
	}

	public Long getRParam() {
		return this.rParam;
	}

	// Each constant adds its suffix to two fixed key prefixes; for example, CLUSTER yields
	// services.mt.di.assigned.by.master.title.cluster and
	// services.mt.di.assigned.by.master.text.cluster.
	public enum Kind {
		SERVER("server"), CLUSTER("cluster"), MACHINE("machine");

		private final String keySuffix;

		Kind(String keySuffix) {
			this.keySuffix = keySuffix;
		}

		public String getTitleKey() {
			return "services.mt.di.assigned.by.master.title." + keySuffix;
		}

		public String getTextKey() {
			return "services.mt.di.assigned.by.master.text." + keySuffix;
		}
	}
}
