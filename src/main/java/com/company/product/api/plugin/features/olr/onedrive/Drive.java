package com.company.product.api.plugin.features.olr.onedrive;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Drive {
	private String identifier;
	private String name;
}
