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
	private String uuid;

	public JobObjectInfo(String uuid, String name) {
		this.uuid = uuid;
		this.name = name;
	}
}
