package com.company.product.api.plugin.features.olr.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BaseItem {
	private Object type;
	private Object flags;
	private String identifier;
	private String name;
}
