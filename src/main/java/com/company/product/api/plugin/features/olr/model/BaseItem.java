package com.company.product.api.plugin.features.olr.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BaseItem {
	private Object type;
	private Object flags;
	private String identifier;
	private String name;
}
