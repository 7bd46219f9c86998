package com.company.product.api.plugin.features.virtualmount.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VirtualMountDatabase {
	private String name;
	private String identifier;
}
