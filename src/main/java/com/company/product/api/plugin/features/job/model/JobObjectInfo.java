package com.company.product.api.plugin.features.job.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class JobObjectInfo {
	private String identifier;
	private String name;

	public JobObjectInfo(String identifier, String name) {
		this.identifier = identifier;
		this.name = name;
	}
}
