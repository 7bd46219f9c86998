package com.company.product.api.plugin.features.olr.msad.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class MsAdItem {
	private Object type;
	private String identifier;
	private String typeText;
	private String description;
	private String name;
}
