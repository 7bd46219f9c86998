package com.company.product.api.hypervisors.physical.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PhysicalDiskNode {
	private PhysicalVolumeNode[] volumes;
	private String diskIdentifier;
	private Long allocated;
	private Boolean canBeProcessed;
	private Long identifier;
}
