package com.company.product.api.hypervisors.vme.inventory.model;

import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeVirtualNicNode extends InventoryNodeImpl {
	private String networkName;
	private String mac;
	private String nicIdentifier;
	private boolean canBeProcessed;

	public VmeVirtualNicNode() {
		super(VmeConstants.TYPE.VME_NIC.getTypeName());
	}
}
