package com.company.product.api.plugin.features.olr.msad.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MsAdItem {
	private Object type;
	private String identifier;
	private String typeText;
	private String description;
	private String name;
}
