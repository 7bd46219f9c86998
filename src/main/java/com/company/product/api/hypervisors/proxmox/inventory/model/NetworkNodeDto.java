package com.company.product.api.hypervisors.proxmox.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NetworkNodeDto {
	private String parentName;
	private String networkType;
	private Long identifier;
	private String zone;
	private Boolean vlanAware;
}
