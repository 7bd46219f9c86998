package com.company.product.api.plugin.features.repository.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PboDisk {
	private String identifier;
	private String name;
	private long capacityKb;
	private Boolean isRoot;
}
