package com.company.product.api.plugin.features.olr.msad.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Property {
	private String value;
	private String name;
}
