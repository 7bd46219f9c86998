package com.company.product.api.hypervisors.vme.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VmeVirtualDiskNode {
	private String storageName;
	private String diskIdentifier;
	private long capacity;
	private long allocated;
}
