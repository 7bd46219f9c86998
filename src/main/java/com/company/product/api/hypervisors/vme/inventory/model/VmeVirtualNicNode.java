package com.company.product.api.hypervisors.vme.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeVirtualNicNode {
	private String networkName;
	private String mac;
	private String nicIdentifier;
	private boolean canBeProcessed;
}
