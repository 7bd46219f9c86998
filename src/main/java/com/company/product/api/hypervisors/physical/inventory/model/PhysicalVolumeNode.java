package com.company.product.api.hypervisors.physical.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PhysicalVolumeNode {
	private String volumeIdentifier;
	private String vgName;
	private boolean canBeProcessed;
	private Boolean skipSupport;
}
