package com.company.product.api.plugin.features.virtualmount.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualMountDatabase {
	private String name;
	private String identifier;
}
