package com.company.product.api.plugin.features.olr.onedrive;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Drive {
	private String identifier;
	private String name;
}
