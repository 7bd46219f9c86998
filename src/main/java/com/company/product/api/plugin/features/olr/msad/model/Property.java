package com.company.product.api.plugin.features.olr.msad.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Property {
	private Object value;
	private String name;
}
